package com.quanora.framework.pahybrid.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 模块操作堆栈
 * <p>
 * 模块在 解压和更新前 判断这些任务 是否已经 存在堆栈中
 * 可以保证 此模块 不被重复解压或者更新
 *
 *
 */
public class TaskManager {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static TaskManager ourInstance = new TaskManager();
    private static TaskManager instance;

    public static TaskManager getInstance() {
        return ourInstance;
    }

    private TaskManager() {
    }


    // 模块任务堆栈
    private List<Task> taskStack = new ArrayList<>();

    /**
     * Every read and write of taskStack happens under this lock.
     */
    private final Object taskStackLock = new Object();

    /**
     * 添加任务
     *
     * @param type 任务类型
     * @param mid  模块Id
     * @return 添加任务成功 或者失败
     */
    public boolean addTask(int type, String mid) {
        // Matches on module Id alone. With (0, "m1") pending, addTask(1, "m1") returns false, so
        // one module never runs two tasks at once.
        synchronized (taskStackLock) {
            for (Task task : taskStack) {
                if (task.getMid().equals(mid)) {
                    return false;
                }
            }
            taskStack.add(new Task(type, mid));
            return true;
        }
    }

    /**
     * 移除任务
     *
     * @param type 任务类型
     * @param mid  模块Id
     */
    public void removeTask(int type, String mid) {
        // Removal needs both type and Id. removeTask(1, "m1") leaves a pending (0, "m1") in place,
        // so pass the type that was added.
        synchronized (taskStackLock) {
            final Task task = new Task(type, mid);
            for (Iterator<Task> it = taskStack.iterator(); it.hasNext(); ) {
                Task curTask = it.next();
                if (curTask.equals(task)) {
                    it.remove();
                }
            }
        }
    }
}
