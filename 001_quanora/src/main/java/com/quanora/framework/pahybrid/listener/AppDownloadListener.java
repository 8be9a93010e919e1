/*
 * Callback contract for one app download: a start, progress reports, then a finish where code 0
 * means success.
 */
package com.quanora.framework.pahybrid.listener;

public interface AppDownloadListener {

    void onDownloadStart();

    void onDownloadProgress(float totalProgress, long totalSize, long curProgress);

    /**
     * @param code 成功code为0，失败code为其他
     * @param filePath 文件路径
     */
    void onDownloadFinish(int code, String filePath, String errMsg);

}
