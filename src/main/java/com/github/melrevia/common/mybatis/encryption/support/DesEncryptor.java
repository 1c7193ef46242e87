package com.github.melrevia.common.mybatis.encryption.support;

import com.github.melrevia.common.algorithm.encryption.Des;

import java.util.Objects;

import org.apache.commons.codec.binary.Base64;

/**
 * {@link Des} 加解密实现类
 *
 */
public class DesEncryptor implements Encryptor {
    @Override
    public String encrypt(String plaintext, String secretKey) {
        return Des.encrypt(plaintext, secretKey);
    }

    @Override
    public String decrypt(String ciphertext, String secretKey) {
        // Des.encrypt gives padded Base64 of whole 8-byte blocks; any other value is stored plaintext
        if (Objects.isNull(ciphertext) || (Base64.isBase64(ciphertext) && ciphertext.length() % 4 == 0
                && Base64.decodeBase64(ciphertext).length % 8 == 0)) {
            // Null also goes to Des.decrypt, so Des decides what null yields.
            return Des.decrypt(ciphertext, secretKey);
        }
        // Returned as is, without decoding or using the key.
        return ciphertext;
    }
}
