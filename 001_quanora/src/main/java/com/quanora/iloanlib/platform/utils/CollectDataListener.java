/*
 * Receives a Base64 payload from the collector callback, stops the client task registered as
 * kaipule_sdk, and posts the payload to the data-transfer endpoint with the logged-in user's
 * platform, account id and token. The same object is the HTTP listener, so the reply returns to
 * onHttpFinish, which only logs the outcome. WriteSettings is a separate helper that stores bytes
 * in an app-private file.
 */
package com.quanora.iloanlib.platform.utils;

import android.content.Context;
import android.util.Base64;

import cn.pinan.safe.ICollectDataListener;

import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.action.HttpActionRequest;
import com.quanora.framework.basiclibrary.http.action.HttpActionResponse;
import com.quanora.framework.basiclibrary.http.listener.HttpSimpleListener;
import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.AppGlobal;
import com.quanora.iloanlib.api.Initializer;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.httpmanager.HttpBasicMethod;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CollectDataListener implements ICollectDataListener, HttpSimpleListener{
    private String TAG = CollectDataListener.class.getSimpleName();

    @Override
    public void collectComplete(String base64) {
        PALog.i(TAG, "data complete:" + base64);
        // Decoding and then re-encoding with DEFAULT flags yields Base64 in the DEFAULT format,
        // line breaks included, whatever format came in; input that is not valid Base64 makes
        // decode throw IllegalArgumentException.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String parm = new String(Base64.encode(data, Base64.DEFAULT),
                Charset.forName("UTF-8"));
        Initializer.getInstance().getClient().stop("kaipule_sdk");
        sendData(parm);
    }

    public void sendData(String parm){
        UserDTO loginUser = LoginManager.getInstance().getLoginUser();
        // No request is sent without a payload and a logged-in user, because the user supplies the
        // platform, account id and token.
        if (parm != null && loginUser != null) {
            HttpBasicMethod httpBasicMethod = HttpBasicMethod.Factory.create();
            String urlString = EnvHandle.getInstance().getIpDcUrl() + "/connectPa/appDataTransfer.do";

            //发送请求
            Map<String, Object> paramData = new HashMap<String, Object>();
            paramData.put("datas", parm);
            paramData.put("os", loginUser.getPlatform());
            paramData.put("accountId", loginUser.getAccountId());
            paramData.put("token", loginUser.getToken());

            httpBasicMethod.sendAsyncHttpRequest("POST", urlString, null, this, HttpActionRequest.RESULT_TYLE_NORMAL,
                    paramData, null);
        }
    }

    @Override
    public void onHttpFinish(HttpResponse response) {
        HttpActionResponse actionResponse = (HttpActionResponse)response;
        // Only state code 0 leads to the body being read; success is logged only when the body has
        // a flag field equal to "1".
        if (0 == actionResponse.getStateCode()) {
            JSONObject responseJSON = (JSONObject) actionResponse.getResponseData();
            if(responseJSON.toString().contains("flag")) {
                String flag = responseJSON.optString("flag");
                if ("1".equals(flag)) {
                    PALog.i("CollectDataListener","安全数据上传成功");
                }
            }
        }
        // The raw response data is logged on every reply, success or not.
        PALog.i("CollectDataListener",actionResponse.getResponseData()+"");
    }

    public void WriteSettings(String filename, byte[] data) {
        FileOutputStream fOut = null;
        try {
            Context applicationContext = AppGlobal.getInstance().getApplicationContext();
            // MODE_PRIVATE replaces any existing file of that name; errors are printed rather than
            // thrown, and the finally block closes the stream whenever it was opened.
            fOut = applicationContext.openFileOutput(filename,
                    Context.MODE_PRIVATE);
            fOut.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
