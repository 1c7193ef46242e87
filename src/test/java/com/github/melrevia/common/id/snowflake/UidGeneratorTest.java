/*
 * Checks the snowflake-style generator: ids from the shared generator rise strictly and are unique
 * over 10000 calls, and newInstance places its arguments in fixed five-bit fields.
 */
package com.github.melrevia.common.id.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UidGeneratorTest {

    @Test
    void generatesIncreasingUniqueIds() {
        Set<Long> ids = new HashSet<>();
        long last = 0;
        for (int i = 0; i < 10000; i++) {
            long id = UidGenerator.generateId();
            assertTrue(id > last);
            ids.add(id);
            last = id;
        }
        assertEquals(10000, ids.size());
    }

    @Test
    void placesNodeIdsInTheirBits() {
        long id = UidGenerator.newInstance(5, 9).nextId();
        // The layout is read back with a mask of 31: first argument in bits 12 to 16, second in
        // bits 17 to 21, and a positive value above bit 22, so each argument must lie in 0..31.
        assertEquals(5, (id >> 12) & 31);
        assertEquals(9, (id >> 17) & 31);
        assertTrue(id >> 22 > 0);
        assertThrows(IllegalArgumentException.class, () -> UidGenerator.newInstance(32, 0));
        assertThrows(IllegalArgumentException.class, () -> UidGenerator.newInstance(0, -1));

        // The one-argument form keeps only the low five bits of its argument: 8080 % 32 is 16.
        assertEquals(8080 % 32, (UidGenerator.newInstance(8080).nextId() >> 17) & 31);
    }
}
