/*
 * Callback reporting the outcome of app initialisation as one of three codes, where 0 means
 * success.
 */
package com.quanora.framework.pahybrid.listener;

public interface CheckInitAppListener {
    public static final int INIT_SUCCESS = 0;
    public static final int INIT_FAIL_RESOURCEMODIFIED = 1;
    public static final int INIT_FAIL_EIXTAPP = 2;

    void onInitCompleted(int code);
}
