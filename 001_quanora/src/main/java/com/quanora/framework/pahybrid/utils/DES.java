/*
 * Encrypts and decrypts strings with a DES key built from the device id. The single instance
 * derives the key text once, at construction. encrypt reverses the UTF-8 bytes, enciphers them and
 * Base64-encodes the result. decrypt undoes these steps in the opposite order. Both return an
 * empty string for empty input or any failure, so a caller cannot tell a failure from an empty
 * plaintext.
 */
package com.quanora.framework.pahybrid.utils;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import android.text.TextUtils;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.framework.pahybrid.PAHappy;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    private static final String TAG = DES.class.getSimpleName();
    private String password;
    /**
     * Created lazily by getInstance. The constructor calls PAHappy.getInstance(), so the first
     * call needs PAHappy ready to supply a device id.
     */
    private static DES sInstance;

    private DES() {
        createPassword();
    }

    public static DES getInstance() {
        if(sInstance == null) {
            // Double-checked creation: the lock is taken only while the instance is still null.
            synchronized (PAHappy.class) {
                if(sInstance == null) {
                    sInstance = new DES();
                }
            }
        }
        return sInstance;
    }

    /**
     * MD5 32bit ascii string(password)
     */
    private void createPassword() {
        String deviceId = PAHappy.getInstance().getDeviceId();
        try {
            // On failure the exception is printed and password stays null. Encrypt and decrypt
            // then fail inside their try blocks and return empty strings.
            password = MD5.GetMD5Code(deviceId.getBytes("UTF-8"));
            return ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DES algorithm: ECB/PKCS5Padding,UTF-8
     */
    public String encrypt(String src) {

        String result = "";

        if(TextUtils.isEmpty(src)) {
            return result;
        }

        try {
            SecureRandom random = new SecureRandom();

            // DESKeySpec reads only the first 8 bytes of the key text, so only that prefix of the
            // password shapes the key. Both methods build it the same way, and it must not change
            // between encrypting and decrypting.
            DESKeySpec desKey = new DESKeySpec(password.getBytes());


            //创建一个密匙工厂，然后用它把DESKeySpec转换成
            //一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);


            Cipher cipher = Cipher.getInstance("DES");

            //用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random);

            byte[] bs = src.getBytes("UTF-8");
            // Reverses the plaintext bytes in place before enciphering. decrypt reverses again
            // after deciphering, so the two steps must stay paired or round trips return reversed
            // text.
            reverseArray(bs);
            //现在，获取数据并加密
            //正式执行加密操作
            bs = cipher.doFinal(bs);


            BASE64Encoder encoder = new BASE64Encoder();

            result = encoder.encode(bs);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String decrypt(String src) {
        String result = "";

        if(TextUtils.isEmpty(src)) {
            return result;
        }

        try {
            SecureRandom random = new SecureRandom();

            DESKeySpec desKey = new DESKeySpec(password.getBytes());


            //创建一个密匙工厂，然后用它把DESKeySpec转换成
            //一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);


            Cipher cipher = Cipher.getInstance("DES");

            //用密匙初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, securekey, random);

            BASE64Decoder decoder = new BASE64Decoder();
            // Decoding and deciphering happen before result is assigned. Bad Base64, a wrong key
            // or bad padding therefore leave result as the empty string.
            byte[] bs = decoder.decodeBuffer(src);
            //正式执行解密操作
            bs = cipher.doFinal(bs);
            reverseArray(bs);
            result = new String(bs, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 字节数组逆序
     */
    private byte[] reverseArray(byte[] bs) {
        // Swaps from both ends toward the middle and changes the caller's array. For example,
        // {1,2,3} swaps indices 0 and 2 to give {3,2,1}. The loop stops when i meets j, so the
        // middle byte of an odd-length array stays put. The same array is returned, which is why
        // callers can ignore the result.
        if(bs == null || bs.length == 0) {
            return bs;
        }

        byte temp;
        int j = bs.length -1;
        for(int i = 0; i<j; i++, j--) {
            temp = bs[i];
            bs[i] = bs[j];
            bs[j] = temp;
        }

        return bs;
    }
}
