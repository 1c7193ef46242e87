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
    public String encrypt(String plantext, String secretKey) {
        return Des.encrypt(plantext, secretKey);
    }

    @Override
    public String decrypt(String ciphertext, String secretKey) {
        if (Objects.isNull(ciphertext) || Base64.isBase64(ciphertext)) {
            return Des.decrypt(ciphertext, secretKey);
        }
        return ciphertext;
    }
}
