/*
 * Static helpers: a disk-cache key made from the MD5 digest of a string, and a check for Honeycomb
 * or a later platform level.
 */
package com.quanora.framework.basiclibrary.bitmapfun.util;

import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * 缓存 key：字符串 MD5 的小写十六进制，可直接用作文件名
     */
    public static String hashKeyForDisk(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // ORing with 0x100 forces three hex digits, so substring(1) keeps two digits with
                // the leading zero; byte 0x0a gives "10a" and then "0a", and the 16-byte digest
                // gives 32 characters.
                builder.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the key is the decimal String.hashCode instead, which may
            // start with a minus sign.
            return String.valueOf(key.hashCode());
        }
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
