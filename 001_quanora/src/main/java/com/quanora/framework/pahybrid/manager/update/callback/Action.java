/*
 * Generic completion callback taking a result code, a message and typed data. DEFAULT is raw-typed
 * and ignores all three.
 */
package com.quanora.framework.pahybrid.manager.update.callback;

/**
 * 一步工作完成后的回调
 */
public interface Action<T> {

    /** 什么都不做的回调 */
    Action DEFAULT = new Action() {
        @Override
        public void doAction(int code, String msg, Object data) {
        }
    };

    void doAction(int code, String msg, T data);
}
