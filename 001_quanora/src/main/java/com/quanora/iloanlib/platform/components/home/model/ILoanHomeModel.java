package com.quanora.iloanlib.platform.components.home.model;

/**
 * Model of the home screen; the home page keeps its data in H5, so it holds nothing yet.
 */
public class ILoanHomeModel {
}
