/*
 * Plain pair of counts kept in public fields. The two-argument constructor takes closeSteps first
 * and then backSteps, and toString prints them in that same order.
 */
package com.quanora.framework.pahybrid.entity;

/**
 * 返回操作：先关闭栈顶的 actionCloseWebSteps 个页面，再在新栈顶的 WebView 中后退 backSteps 步
 */
public class BackAction {
    public int backSteps;
    public int actionCloseWebSteps;

    public BackAction() {
    }

    public BackAction(int closeSteps, int backSteps) {
        this.actionCloseWebSteps = closeSteps;
        this.backSteps = backSteps;
    }

    @Override
    public String toString() {
        return "BackAction [actionCloseWebSteps=" + actionCloseWebSteps + ", backSteps=" + backSteps + "]";
    }
}
