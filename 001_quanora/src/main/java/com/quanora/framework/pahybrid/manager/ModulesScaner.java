/*
 * Checks module resource files against MD5 values from an RSA-encrypted manifest. loadManifest
 * runs on the caller's thread. It reads the manifest, decrypts it with a public key built from
 * configuration, and adds one absolute-path-to-MD5 entry per JSON key to a shared concurrent map.
 * onLoadResource only queues the URL for a background HandlerThread, where the handler strips any
 * query, looks the path up, hashes the local file and reports a mismatch to the registered
 * ModulesScanListener. A manifest must be loaded before any check can find an expected value;
 * loadALLRes rechecks every mapped file in one pass.
 */
package com.quanora.framework.pahybrid.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.basiclibrary.utils.FileUtil;
import com.quanora.framework.basiclibrary.utils.RSA;
import com.quanora.framework.pahybrid.PAConfig;
import com.quanora.framework.pahybrid.entity.ModuleInfo;
import com.quanora.framework.pahybrid.listener.ModulesScanListener;
import com.quanora.framework.pahybrid.utils.MD5;

import java.io.IOException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 模块资源扫描器，按清单文件校验资源的MD5
 */
public class ModulesScaner {

    private static final String TAG = ModulesScaner.class.getSimpleName();

    /**
     * Created lazily by getInstance and cleared by close, so the first getInstance after close
     * builds a new instance with a new background thread.
     */
    private static ModulesScaner sInstance;

    //处理所有请求的后台线程Looper
    private Looper mScanerLooper;
    //接收MessageQueue中数据并处理
    private ScanerHandler mScanerHandler;

    private static final int HANDLER_DO_LOADMANIFEST = 0;//解析清单文件
    private static final int HANDLER_DO_ONLOADRESOURCE = 1;//加载并解析资源

    //单例，双重锁
    public static ModulesScaner getInstance() {
        if (sInstance == null) {
            synchronized (ModulesScaner.class) {
                if (sInstance == null) {
                    sInstance = new ModulesScaner();
                }
            }
        }
        return sInstance;
    }

    //构造函数私有，开启线程，初始化mScanerHandler
    private ModulesScaner() {
        //开启后台线程
        HandlerThread thread = new HandlerThread(ModulesScaner.class.getSimpleName());
        thread.setName("ModulesScaner");
        thread.start();
        //在后台线程中使用Looper
        mScanerLooper = thread.getLooper();
        //接收MessageQueue中的数据并处理
        mScanerHandler = new ScanerHandler(mScanerLooper);
    }

    //主动销毁
    public void close() {
        if (mScanerLooper != null) {
            mScanerLooper.quit();
            mScanerLooper = null;
            sInstance = null;
        }
    }

    //加载清单文件
    public void loadManifest(ModuleInfo m) throws Exception {
        //判断是否需要扫描文件完整性
        if ("true".equalsIgnoreCase(PAConfig.getConfig("isCheckFileMD5"))) {
            mCurrentModule = m;
            //加载清单文件
            doLoadManifest(mCurrentModule);
        }
    }

    //加载资源时调用
    public void onLoadResource(String url) {
        // The URL string object itself becomes msg.obj; handleMessage uses that identity to drop
        // duplicates.
        Message msg = Message.obtain(mScanerHandler);
        msg.what = HANDLER_DO_ONLOADRESOURCE;
        msg.obj = url;
        msg.sendToTarget();
    }

    /**
     * 接收MessageQueue中的数据并处理
     */
    public final class ScanerHandler extends Handler {

        public ScanerHandler(Looper looper) {
            //调用父类(Handler)的constructor
            super(looper);
        }

        /**
         * 处理消息时，只移除队列中同一对象的同类消息
         *
         * @param msg
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //msg.what对应Key的要执行的动作
            switch (msg.what) {

                case HANDLER_DO_ONLOADRESOURCE:
                    // Only queued checks holding this same URL object are dropped; every other
                    // queued URL is checked in turn, so a burst of loads verifies each one.
                    removeMessages(HANDLER_DO_ONLOADRESOURCE, msg.obj);
                    // Concatenation turns a null object into "null", which is not empty, so it
                    // reaches the map lookup, finds nothing and returns there.
                    doOnLoadResource("" + msg.obj);
                    break;
            }
        }
    }

    public ModulesScanListener getModulesScanListener() {
        return modulesScanListener;
    }

    public void setModulesScanListener(ModulesScanListener modulesScanListener) {
        this.modulesScanListener = modulesScanListener;
    }

    private ModuleInfo mCurrentModule;

    private ModulesScanListener modulesScanListener;


    /**
     * The manifest path is the config key module_manifest resolved inside the module. An empty
     * manifest file yields null and leaves the map unchanged.
     */
    private void doLoadManifest(ModuleInfo m) throws Exception {
        //拿到清单文件,读取文件流
        String manifestPath = m.getAbsolutePath(PAConfig.getConfig("module_manifest"));
        long time = System.currentTimeMillis();
        String data = readManifest(manifestPath);
        PALog.i(TAG, "readManifest time:" + (System.currentTimeMillis() - time) + "  " + manifestPath);
        //解析清单文件
        if (data != null) {
            parseManifest(data, m);
        }
    }


    /**
     * 读取manifest文件 同步方法
     *
     * @return 解密后的清单内容，文件为空时返回null
     * @throws Exception
     */
    private String readManifest(String manifestPath) throws Exception {
        String content = null;
        try {
            //获取清单文件内容，并对其进行RSA解密等操作，以String形式返回
            String data = FileUtil.readFileToString(manifestPath);
            if (TextUtils.isEmpty(data)) {
                return content;
            }
            // The modulus and exponent are read from configuration on each load. The file text is
            // trimmed before decryption, so a trailing newline does not enter the RSA input.
            String modulus = PAConfig.getConfig("rsa_modulus");
            String exponent = PAConfig.getConfig("rsa_exponent");
            //获取公钥
            RSAPublicKey publickey = RSA.getPublicKey(modulus, exponent);
            //获取解密完成的清单文件内容content
            content = RSA.decryptByPublicKey(data.trim(), publickey);
            return content;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 只管解析清单文件的处理
     */
    private ConcurrentHashMap<String, String> manifestMD5Map = new ConcurrentHashMap<String, String>();

    /**
     * Each JSON key is treated as a path inside module m and stored under
     * m.getFileAbsolutePath(key), with its value as the expected MD5. Entries are only added or
     * overwritten, so paths from earlier manifests stay mapped, and a path listed again replaces
     * the older value.
     */
    private void parseManifest(String data, ModuleInfo m) throws Exception {
        try {
            JSONObject json = new JSONObject(data);
            Iterator<?> it = json.keys();
            if (it != null) {
                while (it.hasNext()) {
                    String key = "" + it.next();
                    String value = json.optString(key);
                    manifestMD5Map.put(m.getFileAbsolutePath(key), value);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    //HashMap:  resUrl(完全路径) MD5
    private void doOnLoadResource(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The query is cut so the key matches the manifest path, e.g. ".../index.html?v=2" is
        // looked up as ".../index.html".
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        //清单文件中的MD5，我事先缓存起来了
        String md5 = manifestMD5Map.get(url);
        if (TextUtils.isEmpty(md5)) {
            PALog.v(TAG, "文件清单中，找不到该文件的MD5值，则认为该文件不需要校验MD5:" + url);
            return;
        }
        //计算本地文件的MD5
        String localFileMD5 = calculationMD5(url);
        PALog.d(TAG, "manifestMD5：" + md5);
        PALog.d(TAG, "计算的MD5：" + localFileMD5);
        // The comparison is exact and case-sensitive. An unreadable file hashes to "", so it
        // counts as tampered against any non-empty manifest value.
        if (!md5.equals(localFileMD5)) {
            PALog.w(TAG, "资源被篡改：" + url);
            if (modulesScanListener != null) {
                // getFileAbsolutePath("") gives the module's root. A URL under it is reported with
                // mCurrentModule; any other mapped URL, such as one from an earlier manifest, is
                // reported with a null module.
                if (url.startsWith(mCurrentModule.getFileAbsolutePath(""))) {
                    modulesScanListener.onModuleScanException(2, "资源被篡改", mCurrentModule, url);
                } else {
                    modulesScanListener.onModuleScanException(2, "资源被篡改", null, url);
                }
            }
        } else {
            PALog.i(TAG, "资源扫描安全：" + url);
        }
    }

    /**
     * 计算MD5
     *
     * @param filePath
     * @return 文件的MD5，读取失败时为空串
     */
    public String calculationMD5(String filePath) {
        if (filePath.startsWith("file://")) {
            filePath = filePath.replaceFirst("file://", "");
        }
        String md5 = "";
        try {
            //获取字节数组
            byte bs[] = FileUtil.readStream(FileUtil.readFile(filePath));
            //获取MD5
            md5 = MD5.GetMD5Code(bs);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public String getFileMD5(String filePath) {

        if (manifestMD5Map == null) {
            return null;
        }

        return manifestMD5Map.get(filePath);
    }

    /**
     * Takes a snapshot of the current keys, recomputes each file's MD5 and collects the paths
     * whose hash differs. Returns an empty list when all match or nothing is loaded, and null if
     * any exception occurs during the scan.
     */
    public List<String>loadALLRes(){
        try{
            List<String> list= new ArrayList<String>();
            if (manifestMD5Map!=null){
                Iterator iter=manifestMD5Map.keySet().iterator();
                while(iter.hasNext()){
                    String key = iter.next().toString();
                    list.add(key);
                }
            }

            List<String> modified =new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String  src  = list.get(i) ;
                String jsonMd5 = manifestMD5Map.get(src);
                String fileMd5 = calculationMD5(src);
                if (!jsonMd5.equals(fileMd5)) {
                    modified.add(src);
                }
            }

            return modified;
        }catch (Exception e){
            return null;
        }

    }
}
