/*
 * Defines an HttpRequest whose response body is read, passed through
 * DesecUtil.uncompressByteArrary and turned into an HttpActionResponse according to the result
 * type. The result is a String, the raw bytes, or by default a JSONObject, then an XML map from
 * PADataHandler, then plain text. It also stores a data-transfer type and a key that other code
 * reads through the getters. isComplete rejects a request whose URL is empty.
 */
package com.quanora.framework.basiclibrary.http.action;

import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.datahandle.PADataHandler;
import com.quanora.framework.basiclibrary.http.util.DesecUtil;
import com.quanora.framework.basiclibrary.http.util.PAHashMap;
import com.quanora.framework.basiclibrary.http.util.Tools;
import com.quanora.framework.basiclibrary.log.PALog;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class HttpActionRequest extends HttpRequest {

    /**
     * 服务器返回的数据所需要解析的类型<br>
     * 以字符串形式返回
     */
    public static final int RESULT_TYLE_STRING = 100;
    /**
     * 服务器返回的数据所需要解析的类型<br>
     * 先按json解析，失败再按xml解析，都失败则以字符串形式返回
     */
    public static final int RESULT_TYLE_NORMAL = 200;
    /**
     * 服务器返回的数据所需要解析的类型<br>
     * byte数组形式返回
     */
    public static final int RESULT_TYLE_BYTES = 300;

    /**
     * 服务器返回的数据解析的方式
     * @see #setDataTransfersType(int, String)
     */
    public static final int DATA_TRANSFERS_TYPE_NORMAL = 100;
    /**
     * 服务器返回的数据解析的方式
     * @see #setDataTransfersType(int, String)
     */
    public static final int DATA_TRANSFERS_TYPE_V1 = 200;
    /**
     * 服务器返回的数据解析的方式
     * @see #setDataTransfersType(int, String)
     */
    public static final int DATA_TRANSFERS_TYPE_V2 = 300;

    private final String TAG = "HttpActionRequest";

    //默认返回类型为默认解析
    private int mResultType = RESULT_TYLE_NORMAL;

    //默认传输类型
    private int mDataTransfersType = DATA_TRANSFERS_TYPE_NORMAL;

    //传输类型密钥
    private String mSecretKey = null;


    @Override
    public int getFirstLevel() {
        return 2;
    }

    /**
     * 获取数据传输类型
     */
    public int getDataTransfersType() {
        return mDataTransfersType;
    }

    /**
     * 获取密钥
     */
    public String getSecretKey() {
        return mSecretKey;
    }

    public HttpActionRequest(String url, String requestMethod) {
        super(url, requestMethod);
    }

    @Override
    public int getRequestType() {
        return 1;
    }

    @Override
    public HttpResponse onPreExecute() throws Exception {
        return null;
    }

    @Override
    public void onPreExecute(HttpURLConnection httpURLConnection) throws Exception {

    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection httpURLConnection) throws Exception {
        InputStream is = httpURLConnection.getInputStream();
        byte[] tempByteArray = DesecUtil.uncompressByteArrary(is, httpURLConnection, this);
        // Every success response here uses state code 0, which HttpActionResponse.toString treats
        // as success. new String here and below decodes with the platform default charset.
        if (mResultType == RESULT_TYLE_STRING) {
            return new HttpActionResponse(0, this, new String(tempByteArray));
        } else if (mResultType == RESULT_TYLE_BYTES) {
            return new HttpActionResponse(0, this, tempByteArray);
        } else {
            String text = new String(tempByteArray);
            // json
            JSONObject json = null;
            try {
                // JSONObject accepts only a top-level object, so a body that is a JSON array falls
                // through to the XML attempt.
                json = new JSONObject(text);
                return new HttpActionResponse(0, this, json);
            } catch (Exception e) {
                PALog.w(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + "  服务器返回的不是json数据");
                e.printStackTrace();
                try {
                    //如果返回的是xml数据
                    PADataHandler parse = new PADataHandler();
                    parse.parseData(text.getBytes());
                    PAHashMap<String, Object> maps = parse.getObjectMap();
                    // A null map from the parser is handled like a parse failure and drops through
                    // to the plain-text response.
                    if (maps != null) {
                        return new HttpActionResponse(0, this, maps);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PALog.w(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + "  服务器返回的不是XML数据");
                }
            }

            // Reached when neither JSON nor XML gave data, so the caller gets the decoded body as
            // a String.
            return new HttpActionResponse(0, this, text);
        }
    }

    @Override
    public void onPostExecute(boolean isExecte) {

    }

    @Override
    public HttpResponse createErrorResponse(int errorCode, HttpRequest httpRequest) {
        // The error response carries no data; HttpThread.postHttpError calls this with code 1.
        return new HttpActionResponse(errorCode, httpRequest);
    }

    /**
     * 检查访问的地址是否为空
     */
    @Override
    public boolean isComplete() {
        if (Tools.isEmpty(getUrl())) {
            PALog.e(TAG, "httpFrame 访问的地址不能为空");
            return false;
        }
        return true;
    }

    /**
     * 设置http结果类型
     *
     * @param resultType http返回类型
     */
    public void setResultType(int resultType) {
        this.mResultType = resultType;
    }

    /**
     * 设置数据交换类型
     *
     * @param dataTransfersType 数据交换类型
     * @param secretKey         密钥
     */
    public void setDataTransfersType(int dataTransfersType, String secretKey) {
        // Both values are only stored here; the key defaults to null.
        this.mDataTransfersType = dataTransfersType;
        this.mSecretKey = secretKey;
    }

    public int getResultType() {
        return mResultType;
    }
}
