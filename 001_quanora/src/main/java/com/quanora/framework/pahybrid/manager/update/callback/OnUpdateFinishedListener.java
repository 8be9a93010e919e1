/*
 * Tracks a batch of update tasks and reports a single outcome. Callers raise the expected count
 * with addCount, and each success bumps a finished tally. Either the first error or the success
 * that reaches the count calls onUpdateFinished, and any call after that does nothing.
 */
package com.quanora.framework.pahybrid.manager.update.callback;

/**
 * 更新完成监听
 */
public abstract class OnUpdateFinishedListener {
	private static final String TAG = "OnUpdateFinishedListener";
	private int count;
	private int finishedNum = 0;
	private boolean hasFinished = false;

	public static final int UPDATE_FINISHED = 1; // 更新成功
	public static final int UPDATE_FAILED = 2; // 更新失败
	public static final int succeed = 1; // 成功
	public static final int fail = 0; // 失败
	public static final int PRE_COMPRESS_SUCCESS = 10;
	public static final int PRE_COMPRESS_FAIL = 11;

	//弹窗页面返回状态
	/**检查/下载/解压更新过程中出现网络异常*/
	public static final int NET_EXCEPTION_MODULE_UPDATE = -1;
	/**检查完成之后发现没有新插件需要更新*/
	public static final int NO_NEW_MODULE_UPDATE = 0;
    /**模块更新成功*/
    public final static int MODULE_UPDATE_SUCCESS = 1;
	/**其他异常导致前端模块不可用*/
	public final static int OTHER_EXCEPTION_UPDATE = 2;
    /**强制更新失败返回键退出的*/
    public final static int FORCE_UPDATE_FAILED = 3;
    /**建议更新取消了继续进入的*/
    public final static int SUGGEST_UPDATE_CANCEL = 4;
	public void addCount(int num) {
		// The lock is the class object, not this instance, so calls on every listener instance run
		// one at a time. Once hasFinished is set, later additions are ignored.
		synchronized (OnUpdateFinishedListener.class) {
			if (!hasFinished) {
				this.count += num;
			}
		}
	}

	public void success(int state, String msg, Object data) {
		synchronized (OnUpdateFinishedListener.class) {
			if (!hasFinished) {
				// With count 0 the first success finishes at once. With count 3, only the third
				// success makes finishedNum 3 and finishes. A success always reports
				// UPDATE_FINISHED, whatever state it was given.
				if (count == 0 || ++finishedNum == count) {
					hasFinished = true;
					onUpdateFinished(UPDATE_FINISHED, msg, data);
				}
			}
		}

	}

	public void error(int state, String msg, Object data) {
		synchronized (OnUpdateFinishedListener.class) {
			if (!hasFinished) {
				// The first error ends the batch and passes the caller's state straight through.
				hasFinished = true;
				onUpdateFinished(state, msg, data);
			}
		}


	}

	protected abstract void onUpdateFinished(int stateCode, String msg, Object data);
}
