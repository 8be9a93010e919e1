/*
 * Declares the toast, dialog toggle and activity-closing calls that every view implements.
 */
package com.quanora.iloanlib.platform.mvp.views;

/**
 * 视图的基本操作
 */
public interface IView {
    /**
     * 显示信息
     *
     * @param info
     */
    void showToast(String info);

    void showDialog(boolean show, String info);

    void finishActivity();
}
