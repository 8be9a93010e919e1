/*
 * Decrypts server data with a public key rebuilt on each call from the configured modulus and
 * exponent. Any failure from the RSA helper passes to the caller.
 */
package com.quanora.framework.pahybrid.utils;

import com.quanora.framework.basiclibrary.utils.RSA;
import com.quanora.framework.pahybrid.Constant;
import com.quanora.framework.pahybrid.PAConfig;

/**
 * 用配置中的公钥（rsa_modulus / rsa_exponent）解密服务器用私钥加密的内容
 */
public class RSAUtils {

    /**
     * 分段解密
     */
    public static String RSADecodeSection(String data) throws Exception {
        return RSA.decryptByPublicKey(data, RSA.getPublicKey(PAConfig.getConfig(Constant.Config.RSA_MODULUS),
                PAConfig.getConfig(Constant.Config.RSA_EXPONENT)));
    }
}
