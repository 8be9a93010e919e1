/*
 * Identifies one module operation by type constant and module id, for TaskManager's list of
 * running operations.
 */
package com.quanora.framework.pahybrid.manager;

/**
 * 模块操作 实例封装类
 * <p>
 *  模块在解压和更新前 判断这些任务 是否已经 存在堆栈中
 *  可以保证 此模块 不被重复解压或者更新
 *
 *
 */
public class Task {
    public static final int DECOMPRESSPREINSTALLEDMODULE = 0;//解压模块
    public static final int CHECKMODULEUPGRADE = 1;//模块升级
    public static final int DECOMPRESSPREINSTALLED_CHECKMODULEUPGRADE = 3;//模块解压加升级
    private int type;//任务类型
    private String mid;//模块Id

    public Task(int type, String mid) {
        this.type = type;
        this.mid = mid;
    }

    /**
     * Two tasks are equal only when both id and type match, which removeTask relies on; addTask
     * instead rejects any task with the same id.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof Task) {
            return ((Task) o).getMid().equals(mid) && ((Task) o).getType() == type;
        } else {
            return false;
        }
    }

    public int getType() {
        return type;
    }

    public String getMid() {
        return mid;
    }
}
