package com.quanora.iloanlib.platform.mvp.presenters;

/**
 * Marker of the MVP presenters (the view side is IView).
 */
public interface IPresenter {
}
