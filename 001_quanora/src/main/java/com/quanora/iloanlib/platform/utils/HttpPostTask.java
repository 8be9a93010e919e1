/*
 * Posts a URL-encoded form on an AsyncTask background thread and hands the result back through a
 * Handler. doInBackground takes the parameter list from params[0], and post adds two fixed fields
 * and sends it. The resulting string is the body on status 200, or a fixed Chinese error message
 * otherwise. It is delivered as a Message whose what is the flag given to the constructor, on
 * whatever thread the Handler's Looper belongs to.
 */
package com.quanora.iloanlib.platform.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpPostTask extends AsyncTask<Object,Void,Void>   {
    private String urlString = "";
    private Handler handler = null;
    private int flag = 0;

    public HttpPostTask(String urlString, Handler handler,int flag){
        this.urlString = urlString;
        this.handler = handler;
        this.flag = flag;
    }
    @SuppressWarnings("unchecked")
    @Override
    protected Void doInBackground(Object... params) {
        // Only the first argument is read; it must be a mutable List<NameValuePair>, since post
        // appends to it.
        List<NameValuePair> parameters =  (List<NameValuePair>) params[0];
        String responseText =  post(parameters);
        Message msgMessage = Message.obtain(handler);


        // Receivers can tell replies apart by this value; MaliceAppUploadThread, for instance,
        // passes 1000.
        msgMessage.what = flag;
        msgMessage.obj = responseText;

        handler.sendMessage(msgMessage);
        return null;
    }

    private String post(List<NameValuePair> parameters)
    {
        // These two pairs are added to the caller's own list, so a list reused for a second
        // request gets them twice; for [accountId=7] the body sent is
        // accountId=7&os=A&ACCOUNT_VER=2.1.0.
        parameters.add(new BasicNameValuePair("os", "A"));// 操作系统
        parameters.add(new BasicNameValuePair("ACCOUNT_VER", "2.1.0")); // APP版本名
        String responseMsgString = "";
        HttpClient httpClient = HttpClientHelper.getHttpClient();
        HttpPost httpPost = new HttpPost(urlString);
        try
        {
            HttpEntity entity = new UrlEncodedFormEntity(parameters,"UTF-8");
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
            {
                // The body is decoded with the charset the response declares, or as UTF-8 when
                // there is none.
                responseMsgString = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            else 
            {
                responseMsgString = "服务器繁忙，请稍后再试";
            }
            // Aborting after the body has been fully read releases the request's connection; the
            // catch blocks abort as well, so failed requests release theirs too.
            httpPost.abort();
        }
        catch (ConnectTimeoutException e) {
            e.printStackTrace();
            httpPost.abort();
            responseMsgString = "网络连接超时，请稍后再试";
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            httpPost.abort();
            responseMsgString = "网络连接超时，请稍后再试";
        }
        catch (IOException e) {
            e.printStackTrace();
            httpPost.abort();
            responseMsgString = "当前网络已断开，请检查网络设置后再试";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            httpPost.abort();
            responseMsgString = "服务器繁忙，请稍后再试";
        }
        httpClient.getConnectionManager().closeExpiredConnections();
        return responseMsgString;
    }
}
