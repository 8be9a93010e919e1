/*
 * Sends a blocking HTTP GET through the client from HttpClientHelper, with a User-Agent header
 * built by CommonUtil.getVersion. It returns the UTF-8 response body for status 200, or one of
 * several fixed Chinese messages for a non-200 status, a timeout, a network error or any other
 * failure. The result is a plain string in every case, so a caller can tell success from failure
 * only by its content.
 */
package com.quanora.iloanlib.platform.utils;

import com.quanora.framework.pahybrid.AppGlobal;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class HttpGetTask {
    public static String get(String urlString) {

        String responseMsgString = "";
        HttpClient httpClient = HttpClientHelper.getHttpClient();
        HttpGet httpGet = new HttpGet(urlString);
        httpGet.addHeader("User-Agent", CommonUtil.getVersion(AppGlobal.getInstance().getApplicationContext()));
        try {
            HttpResponse response = httpClient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                responseMsgString = EntityUtils.toString(response.getEntity(), "UTF-8");

            }
            else {
                responseMsgString = "服务器繁忙，请稍后再试";
            }
            httpGet.abort();
        }
        catch (ConnectTimeoutException e) {
            // Both timeout exceptions are IOException subclasses, so Java requires them to be
            // caught before the IOException clause, which would otherwise return the
            // disconnected-network message.
            e.printStackTrace();
            httpGet.abort();
            responseMsgString = "网络连接超时，请稍后再试";
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            httpGet.abort();
            responseMsgString = "网络连接超时，请稍后再试";
        }
        catch (IOException e) {
            e.printStackTrace();
            httpGet.abort();
            responseMsgString = "当前网络已断开，请检查网络设置后再试";
        }
        catch (Exception e) {
            e.printStackTrace();
            httpGet.abort();
            responseMsgString = "服务器繁忙，请稍后再试02";
        }
        httpClient.getConnectionManager().closeExpiredConnections();
        return responseMsgString;
    }

}
