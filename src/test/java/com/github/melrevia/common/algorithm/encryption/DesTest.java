/*
 * Checks that Des and DesEncryptor recover a plaintext only with the key it was encrypted under,
 * and that stripXssAndEncrypt removes markup before encrypting.
 */
package com.github.melrevia.common.algorithm.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.github.melrevia.common.mybatis.encryption.support.DesEncryptor;

import org.junit.jupiter.api.Test;

class DesTest {

    private static final String KEY = "k3y-0f-8";

    @Test
    void roundTripsWithTheKeyOnly() {
        String ciphertext = Des.encrypt("13812345678", KEY);
        assertNotEquals("13812345678", ciphertext);
        assertEquals("13812345678", Des.decrypt(ciphertext, KEY));

        String other;
        // A wrong key may either throw or yield other text; both end as a value that isn't the
        // plaintext.
        try {
            other = Des.decrypt(ciphertext, "another-key");
        } catch (RuntimeException e) {
            other = null;
        }
        assertNotEquals("13812345678", other);

        DesEncryptor encryptor = new DesEncryptor();
        assertEquals("Tom", encryptor.decrypt(encryptor.encrypt("Tom", KEY), KEY));
        // Tags and the script element with its text are dropped while the bare ampersand survives,
        // giving Tom & Jerry.
        assertEquals("Tom & Jerry", encryptor.decrypt(encryptor.stripXssAndEncrypt("<b>Tom</b> & Jerry<script>alert(1)</script>", KEY), KEY));
    }
}
