package com.github.melrevia.common.algorithm.encryption;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Des symmetric algorithm implementation class
 */
public final class Des {

    private static final String DES_ALGORITHM = "DES";

    /**
     * Static-only utility; the private constructor keeps it from being instantiated.
     */
    private Des() {

    }

    /**
     * Encrypt data with DES and the encoded data is encoded with Base64
     *
     * @param data The source data string to encrypt
     * @param key  The string of the key to encrypt
     * @return The encoded data string encrypted by DES algorithm
     */
    public static String encrypt(String data, String key) {
        // Unlike decrypt, a null data or key throws NullPointerException here instead of returning
        // null.
        byte[] binaryData = encrypt(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(binaryData);
    }

    /**
     * Decrypt the string with DES algorithm and decode it with Base64
     *
     * @param data The string of data to be decrypted and encoded with Base64
     * @param key  The key string to decrypt with DES algorithm
     * @return The source data string decrypted
     */
    public static String decrypt(String data, String key) {
        if (Objects.isNull(data)) {
            return null;
        }
        // A null key still throws NullPointerException even though null data returns null above.
        byte[] binaryData = Base64.decodeBase64(data);
        binaryData = decrypt(binaryData, key.getBytes(StandardCharsets.UTF_8));
        return new String(binaryData, StandardCharsets.UTF_8);
    }

    private static byte[] encrypt(byte[] data, byte[] key) {
        return doFinal(data, key, Cipher.ENCRYPT_MODE);
    }

    private static byte[] decrypt(byte[] data, byte[] key) {
        return doFinal(data, key, Cipher.DECRYPT_MODE);
    }

    /**
     * DESKeySpec reads only the first 8 key bytes. Keys that share those bytes act alike, and keys
     * shorter than 8 UTF-8 bytes fail with InvalidKeyException.
     */
    private static byte[] doFinal(byte[] data, byte[] key, int mode) {
        try {
            // generate a data source trusted random number source
            SecureRandom secureRandom = new SecureRandom();
            // The original secret key supports DES to create a DES trusted key object
            DESKeySpec desKeySpec = new DESKeySpec(key);
            // Create a secret key factory that supports the DES algorithm
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_ALGORITHM);
            // Convert the original KeySpec (DESKeySpec) to a Key object (SecretKey)
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // With no mode or padding named, the provider's default transformation applies.
            // Encrypt and decrypt must resolve to the same one.
            Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
            // Initialize the Cipher object with the key and initialize with different parameters to perform encryption or decryption
            cipher.init(mode, secretKey, secureRandom);
            // Perform the encryption or decryption
            return cipher.doFinal(data);
        } catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException |
                IllegalBlockSizeException | BadPaddingException e) {
            // Checked crypto failures, such as a short key or a wrong key showing up as
            // BadPaddingException, reach callers unchecked.
            throw new RuntimeException(e);
        }
    }

}
