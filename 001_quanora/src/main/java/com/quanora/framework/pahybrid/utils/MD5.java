/*
 * Computes MD5 digests as 32 lowercase hex characters, either from bytes or from a string's UTF-8
 * bytes.
 */
package com.quanora.framework.pahybrid.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，小写十六进制
 */
public class MD5 {

    public static String GetMD5Code(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Writes the high and then the low nibble of each byte, keeping leading zeros.
                // Byte 0x0a gives "0a", and -1 gives "ff" because the mask drops the sign bits.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String GetMD5Code(String str) {
        return GetMD5Code(str.getBytes(StandardCharsets.UTF_8));
    }
}
