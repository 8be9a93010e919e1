/*
 * Runs one upload of stored malicious-app information on its own thread: run prepares a Looper,
 * creates the Handler, starts the request, then loops until the reply arrives. uploadAppInfo
 * decrypts the app name and count kept in SharedPreferences. It builds a form with account, device
 * and RSA-encrypted fields plus an MD5 of the name and count, and posts it with HttpPostTask using
 * that Handler. When the reply is handled, savaUploadTime records the current time if the server
 * flagged success, and the Looper quits, ending the thread.
 */
package com.quanora.iloanlib.platform.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.utils.SharedPreferencesUtil;
import com.quanora.framework.pahybrid.utils.MD5;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传恶意应用信息
 *
 */

public class MaliceAppUploadThread extends Thread{

    // 恶意应用上传的what
    private static final int UPLOAD_MALICE_APP = 1000;


    /**
     * Created in run on this thread's Looper and passed to HttpPostTask, so the reply is handled
     * on this thread.
     */
    private Handler handler;

    private Activity activity;
    
    // 恶意应用数量，默认为0，没有恶意应用
    private String maliceAppNum = "0";

    // 恶意应用名称明文，加密失败时与数量一起置为"空"
    private String installMalicAppName;

    public MaliceAppUploadThread(Activity activity)
    {
         this.activity = activity;
    }

    @Override
    public void run() {
        // Thread.run does nothing here, since the thread was built without a Runnable.
        super.run();

        // Without a prepared Looper, Looper.myLooper() returns null and the Handler below cannot
        // be created.
        Looper.prepare();
        
        handler = new Handler(Looper.myLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                String responseText = msg.obj.toString();
                // 根据返回结果保存上传时间
                savaUploadTime(responseText);
                // Drops anything still queued and ends the thread after the first reply is handled.
                handler.removeCallbacksAndMessages(null);
                getLooper().quit();
            }
        };
        // The request must start after the Handler exists and before loop(), which blocks until
        // the Looper quits; otherwise the reply would have no Handler or would never be
        // dispatched.
        uploadAppInfo();

        Looper.loop();
    }

    /**
     *  上传恶意应用名称
     */
    private void uploadAppInfo() {

        installMalicAppName = AESUtils.decrypt((String)SharedPreferencesUtil.getValue(activity,
                FindMalicAppInfoWork.UPLOAD_MALICE_INFO, FindMalicAppInfoWork.UPLOAD_MALICE_APP_NAME, "空"));
        // An empty decrypted name becomes the "空" placeholder, and an empty count becomes "0"
        // below.
        installMalicAppName = TextUtils.isEmpty(installMalicAppName) ? "空" : installMalicAppName;
        // 取出上传到服务器的恶意App数量，类型string
        maliceAppNum = AESUtils.decrypt((String)SharedPreferencesUtil.getValue(activity,
                FindMalicAppInfoWork.UPLOAD_MALICE_INFO, FindMalicAppInfoWork.UPLOAD_NUMBER, "0"));
        maliceAppNum = TextUtils.isEmpty(maliceAppNum) ? "0" : maliceAppNum;
        
        UserDTO userDTO = ReadWriteUtils.readDataToConfig(activity);
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new org.apache.http.message.BasicNameValuePair("accountId",userDTO.getAccountId()));
        parameters.add(new org.apache.http.message.BasicNameValuePair("machineId", CommonUtil.getMachineSN(activity)));
        parameters.add(new org.apache.http.message.BasicNameValuePair("mobile",  SecurityUtils.RSAEncode(userDTO.getMobile())));
        // The name must be encrypted before the next two lines, because a failure here resets
        // maliceAppNum to "0" and the plaintext name to "空", and they read them.
        parameters.add(new org.apache.http.message.BasicNameValuePair("maliceAppName",  RSAEncodeSectionToMalicName(installMalicAppName)));
        parameters.add(new org.apache.http.message.BasicNameValuePair("maliceAppNumber",  SecurityUtils.RSAEncode(maliceAppNum)));
        // Hashes the plaintext name followed by the count, e.g. "空" and "0" give the MD5 of "空0".
        parameters.add(new org.apache.http.message.BasicNameValuePair("paramHashCode",  MD5.GetMD5Code(installMalicAppName+maliceAppNum)));
        parameters.add(new org.apache.http.message.BasicNameValuePair("token",  userDTO.getToken()));
        String url = EnvHandle.getInstance().getIpHttpsUrl() + "/common/uploadAppInfo.do";
        new HttpPostTask(url, handler,UPLOAD_MALICE_APP).execute(parameters);
    }
    /**
     *  保存上传的时间请求成功返回后，保存时间戳
     */
    private void savaUploadTime(String responseText) {
        try {
            // A reply that is not JSON, such as one of HttpPostTask's error messages, throws here
            // and no time is saved.
            JSONObject jsonObject = new JSONObject(responseText);
            String flag = jsonObject.optString("flag");
            // optString gives "" for a missing flag, so only a flag of "1" records the time.
            if("1".equalsIgnoreCase(flag)) {
                // 保存上传的时间
                SharedPreferencesUtil.setValue(activity, FindMalicAppInfoWork.UPLOAD_MALICE_INFO,
                        FindMalicAppInfoWork.UPLOAD_TIME,
                        System.currentTimeMillis());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * rsa加密上传的恶意应用
     */
    private String RSAEncodeSectionToMalicName(String installMalicAppName) {
        try {
            installMalicAppName = SecurityUtils.RSAEncodeSection(installMalicAppName);
        } catch (Exception e) {
            // 异常时恶意应用名称置为"空"，然后加密
            try {
                // The count and the plaintext name are reset together with the name, so the
                // uploaded count and the hash match the "空" placeholder.
                maliceAppNum = "0";
                // this is needed because the parameter shadows the field; the unqualified name
                // below is the parameter, which receives the ciphertext.
                this.installMalicAppName = "空";
                installMalicAppName = SecurityUtils.RSAEncodeSection("空");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return installMalicAppName;
    }

}
