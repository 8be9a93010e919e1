/*
 * Runs the startup checks on its own thread and reports a single result code to the listener. It
 * loads the preset modules, then the module configuration, and a false result there gives the fail
 * code. Resources are rescanned only when the IS_CHECK_FILE_MD5 config value is "true" in any
 * case. In that scan, null means failure and a non-empty list means modified files.
 */
package com.quanora.framework.pahybrid;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.listener.CheckInitAppListener;
import com.quanora.framework.pahybrid.manager.ModulesScaner;

import java.util.List;

/**
 * 启动时的初始化任务：读取预置模块、加载 Core 模块的清单文件，开启 MD5 校验时重新校验清单中的全部文件。
 * 结果（CheckInitAppListener 的 0 成功、1 资源被篡改、2 失败）在本线程回调
 */
public class InitTask extends Thread {

    private static final String TAG = InitTask.class.getSimpleName();

    private final CheckInitAppListener mListener;

    public InitTask(CheckInitAppListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        int code = CheckInitAppListener.INIT_SUCCESS;
        try {
            PAHappy.getInstance().loadPreModules();
            if (!PAHappy.getInstance().initModulesConfig()) {
                code = CheckInitAppListener.INIT_FAIL_EIXTAPP;
            } else if ("true".equalsIgnoreCase(PAConfig.getConfig(Constant.Config.IS_CHECK_FILE_MD5))) {
                List<String> modified = ModulesScaner.getInstance().loadALLRes();
                if (modified == null) {
                    code = CheckInitAppListener.INIT_FAIL_EIXTAPP;
                } else if (!modified.isEmpty()) {
                    PALog.w(TAG, "资源被篡改：" + modified);
                    code = CheckInitAppListener.INIT_FAIL_RESOURCEMODIFIED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = CheckInitAppListener.INIT_FAIL_EIXTAPP;
        }
        PALog.i(TAG, "初始化完成：" + code);
        // This is also reached after any Exception. It runs on this worker thread, so a receiver
        // that updates views has to move that work to the main thread.
        mListener.onInitCompleted(code);
    }
}
