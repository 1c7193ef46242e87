package com.github.melrevia.common.mybatis.encryption.support;

import com.github.melrevia.common.util.XssUtils;

/**
 * 用于数据字段加解密的接口，默认采用des加解密实现, 可自定义实现
 *
 */
public interface Encryptor {
    /**
     * 清除XSS内容并加密
     *
     * @param plaintext 明文
     * @param secretKey
     */
    default String stripXssAndEncrypt(String plaintext, String secretKey) {
        // XSS content is stripped before encryption, since ciphertext cannot be cleaned
        // afterwards; decrypt does no stripping.
        String clean = XssUtils.strip(plaintext);
        return encrypt(clean, secretKey);
    }

    /**
     * 数据加密方法
     *
     * @param plaintext 明文
     * @param secretKey
     */
    String encrypt(String plaintext, String secretKey);

    /**
     * 数据解密方法
     *
     * @param ciphertext
     * @param secretKey
     */
    String decrypt(String ciphertext, String secretKey);
}
