/*
 * Checks StatusEnum.valueOf(int): 1 gives USABLE, 0 gives DISABLED, and a code with no constant,
 * such as 2, throws IllegalArgumentException.
 */
package com.github.melrevia.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StatusEnumTest {

    @Test
    void findsOnlyDefinedValues() {
        assertEquals(StatusEnum.USABLE, StatusEnum.valueOf(1));
        assertEquals(StatusEnum.DISABLED, StatusEnum.valueOf(0));
        assertThrows(IllegalArgumentException.class, () -> StatusEnum.valueOf(2));
    }
}
