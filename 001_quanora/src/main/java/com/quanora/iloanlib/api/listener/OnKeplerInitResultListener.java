/*
 * Defines the integer result codes that SDK initialisation reports, and the single callback that
 * receives them. Success is 1, and failures are grouped by stage: 100 for the base framework, 120s
 * for the proxy layer, 130s for downloading and unpacking resources, and 140s for the login step.
 * Callers implement onFinish to get a code, its message and an optional object.
 */
package com.quanora.iloanlib.api.listener;

/**
 * Description:SDK初始化状态结果返回码
 */
public interface OnKeplerInitResultListener {

    int INIT_SUCCESS = 1;//初始化成功

    /***************************************SDK基础框架初始化阶段***********************************/
    int INIT_FAILED_LACKING_API_METHOD = 100;//缺少必要方法调用


    /***************************************SDK代理层初始化阶段************************************/
    int INIT_FAILED_KEPLER_POLICY_PARAMS_LACKING = 120;//缺少策略必要参数，禁止启动
    int INIT_FAILED_THIRD_SDK = 121;//初始化第三方SDK失败
    int INIT_FAILED_UNKNOWN_CHANNEL = 122;//未知渠道来源包


    /********************************************Kepler联网下载初始化阶段**************************/
    int INIT_FAILED_LOADING_LOCAL_RES = 130;//加载本地资源包失败
    int INIT_FAILED_ONLINE_RES_NOT_EXITS = 131;//远程服务器暂无可用的资源包，建议稍后重试
    int INIT_FAILED_NET_EXCEPTION_TO_UPDATE_RES = 132;//网络异常，资源无法更新
    int INIT_FAILED_COMPRESS_RES = 133;//资源包解压、拷贝、构建资源文件夹，失败
    int INIT_FAILED_INIT_HYBRID_FRAMEWORK = 134;//混合框架资源配置初始失败

    /******************************************登录接口初始化阶段*********************************/
    int INIT_FAILED_LOGIN_POLICY_PARAMS_LACKING = 140;//登录参数缺少必要参数或者为空
    int INIT_FAILED_LOGIN_POLICY_PARAMS_NOT_SUPPORT = 141; //传参不支持的登录接口
    int INIT_FAILED_NET_EXCEPTION_TO_LOGIN = 142;//网络异常，登录失败
    int INIT_FAILED_LOGIN_REQUEST_TIMEOUT = 143;//登录请求超时
    int INIT_FAILED_LOGIN_RETURN_FAILED = 144;//登录联网成功，但是返回结果为交易失败


    /**
     * The code is meant to be one of the constants above, with msg as readable text; the shown
     * code places no limit on what obj holds.
     */
    void onFinish(int code, String msg, Object obj);
}
