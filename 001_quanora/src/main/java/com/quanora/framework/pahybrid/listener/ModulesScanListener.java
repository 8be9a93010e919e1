/*
 * Single-callback interface: code and message describe the problem, and filePath names the file
 * involved.
 */
package com.quanora.framework.pahybrid.listener;

import com.quanora.framework.pahybrid.entity.ModuleInfo;

/**
 * 模块资源扫描发现异常（如文件被篡改）时回调；moduleInfo 为文件所属模块，不明时为 null
 */
public interface ModulesScanListener {

    void onModuleScanException(int code, String message, ModuleInfo moduleInfo, String filePath);
}
