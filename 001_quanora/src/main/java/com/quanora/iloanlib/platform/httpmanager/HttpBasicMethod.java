/*
 * Sends HTTP requests through HttpConnector and unpacks their replies. Callers get the single
 * implementation from Factory.create(), then call either sendAsyncHttpRequest, which reports
 * through a listener or handler, or sendSyncHttpRequest, which returns an HttpResponse directly.
 * Both turn their arguments into an HttpActionRequest in the same way. The response getters all go
 * through getResponseData, which yields the payload only for an HttpActionResponse whose state
 * code is 0. The typed getters then return that payload only when it has the expected type, and
 * null otherwise.
 */
package com.quanora.iloanlib.platform.httpmanager;

import android.os.Handler;

import com.quanora.framework.basiclibrary.http.HttpConnector;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.action.HttpActionRequest;
import com.quanora.framework.basiclibrary.http.action.HttpActionResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public interface HttpBasicMethod {

    /**
     * Interface fields are implicitly public static final, so this constant is shared by every
     * implementer and can't be changed at runtime.
     */
    boolean isDebug = false;

    /**
     * @param requestMethod 请求方式
     * @param url           请求路径
     * @param headMap       请求头
     * @param sListener     http请求监听器
     * @param resultType    返回结果类型
     * @param paramData     请求参数可传三种格式的值 JSONObject;String类型;HashMap类型
     * @param handler       线程handler
     * @param data          补充参数
     *                      注明:默认SHttpActionListener为一个匿名类-在传入http的监听后注意处理
     */
    void sendAsyncHttpRequest(String requestMethod,
                              String url,
                              HashMap<String, Object> headMap,
                              HttpSimpleListener sListener,
                              int resultType,
                              Object paramData,
                              Handler handler,
                              Object... data);

    /**
     * @param requestMethod 请求方式
     * @param url           请求路径
     * @param headMap       请求头
     * @param resultType    返回结果类型
     * @param paramData     请求参数可传三种格式的值 JSONObject;String类型;HashMap类型
     * @param data          补充参数
     */
    HttpResponse sendSyncHttpRequest(String requestMethod,
                                     String url,
                                     HashMap<String, Object> headMap,
                                     int resultType,
                                     Object paramData,
                                     Object... data);


    /**
     * 获取请求返回的jsonObject结果
     *
     * @param response
     * @return
     */
    JSONObject getResponseJSONObject(HttpResponse response);


    /**
     * 获取请求返回的HashMap<String, String>结果
     *
     * @param response
     * @return
     */
    Map<String, String> getResponseMap(HttpResponse response);

    /**
     * 获取请求返回的String结果
     *
     * @param response
     * @return
     */
    String getResponseString(HttpResponse response);


    /**
     * 获取请求返回的最终结果
     *
     * @param response
     * @return
     */
    Object getResponseData(HttpResponse response);


    /**
     * Holds one lazily built implementation; every create() call after the first returns that same
     * object, which has no fields of its own.
     */
    class Factory {
        private static HttpBasicMethod sHttpBasicMethod;

        public static HttpBasicMethod create() {

            // The instance is built on the first call only.
            if (null == sHttpBasicMethod) {
                sHttpBasicMethod = new HttpBasicMethodImpl();
            }

            return sHttpBasicMethod;
        }

        /**
         * Private, so Factory.create() is the only way to obtain an instance.
         */
        private static class HttpBasicMethodImpl implements HttpBasicMethod {

            @Override
            public void sendAsyncHttpRequest(String requestMethod,
                                             String url,
                                             HashMap<String, Object> headMap,
                                             HttpSimpleListener sListener,
                                             int resultType,
                                             Object paramData,
                                             Handler handler,
                                             Object... data) {

                HttpActionRequest httpRequest = new HttpActionRequest(url, requestMethod);
                // paramData is mapped by its runtime type. A JSONObject such as {"a":1} is sent as
                // its string form, a String is sent as is, and a HashMap is passed as a map. Any
                // other type, including null, leaves the request's param data unset.
                if (paramData instanceof JSONObject || paramData instanceof String) {
                    httpRequest.setParamData(String.valueOf(paramData));
                } else if (paramData instanceof HashMap<?, ?>) {
                    httpRequest.setParamData((HashMap<String, String>) paramData);
                }
                // With no extra arguments, the varargs parameter is an empty array rather than
                // null.
                httpRequest.setData(data);
                httpRequest.setResultType(resultType);
                httpRequest.setHeaderMap(headMap);
                httpRequest.setHandler(handler);

                // A null listener is skipped, so whatever listener the request already has stays
                // in place.
                if (null != sListener) {
                    httpRequest.setHttpListener(sListener);
                }

                // Hands the request to HttpConnector and returns without waiting for the reply.
                HttpConnector.sendHttpRequest(httpRequest);
            }

            @Override
            public HttpResponse sendSyncHttpRequest(String requestMethod,
                                                    String url,
                                                    HashMap<String, Object> headMap,
                                                    int resultType,
                                                    Object paramData,
                                                    Object... data) {
                // Maps paramData the same way as the async path. Here the handler, listener and
                // extra data are not set on the request.
                HttpActionRequest httpRequest = new HttpActionRequest(url, requestMethod);
                if (paramData instanceof JSONObject || paramData instanceof String) {
                    httpRequest.setParamData(String.valueOf(paramData));
                } else if (paramData instanceof HashMap<?, ?>) {
                    httpRequest.setParamData((HashMap<String, String>) paramData);
                }

                httpRequest.setResultType(resultType);
                httpRequest.setHeaderMap(headMap);

                // The response comes back as the return value instead of through a listener. Pass
                // it to the getters below to unpack it.
                return HttpConnector.sendSynHttpRequest(httpRequest);
            }

            /**
             * 获取请求返回的jsonObject结果
             *
             * @param response
             * @return
             */
            @Override
            public JSONObject getResponseJSONObject(HttpResponse response) {

                // Returns null both when the request did not succeed and when the payload is not a
                // JSONObject, so callers can't tell those two cases apart.
                Object resultData = getResponseData(response);
                if (resultData instanceof JSONObject) {
                    return (JSONObject) resultData;
                }

                return null;
            }

            /**
             * 获取请求返回的HashMap<String, String>结果
             *
             * @param response
             * @return
             */
            @Override
            public Map<String, String> getResponseMap(HttpResponse response) {

                Object resultData = getResponseData(response);
                // Any Map implementation passes this check. The cast to String values is not
                // checked at runtime.
                if (resultData instanceof Map) {
                    return (Map<String, String>) resultData;
                }

                return null;
            }

            /**
             * 获取请求返回的String结果
             *
             * @param response
             * @return
             */
            @Override
            public String getResponseString(HttpResponse response) {

                Object resultData = getResponseData(response);
                // A JSONObject payload is not a String, so this returns null for it rather than
                // its text.
                if (resultData instanceof String) {
                    return (String) resultData;
                }
                return null;
            }

            /**
             * 获取请求返回的最终结果
             *
             * @param response
             * @return
             */
            @Override
            public Object getResponseData(HttpResponse response) {

                // A response of any other HttpResponse type, or a state code other than 0 (for
                // example -1), gives null.
                if (response instanceof HttpActionResponse) {

                    // 先判断http请求的状态
                    if (response.getStateCode() == 0) {
                        HttpActionResponse httpActionResponse = (HttpActionResponse) response;
                        return httpActionResponse.getResponseData();
                    }

                }

                return null;
            }
        }


    }

}
