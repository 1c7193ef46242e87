/*
 * Checks AbstractId: equality and hash code depend on both the concrete subclass and the wrapped
 * Long, a null id is rejected, and the inherited assertion helpers throw on out-of-bounds input.
 */
package com.github.melrevia.common.domain.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AbstractIdTest {

    static class OrderId extends AbstractId {
        OrderId(Long id) {
            super(id);
        }
    }

    static class UserId extends AbstractId {
        UserId(Long id) {
            super(id);
        }
    }

    @Test
    void equalByClassAndIdentity() {
        assertEquals(new OrderId(1L), new OrderId(1L));
        assertEquals(new OrderId(1L).hashCode(), new OrderId(1L).hashCode());
        assertNotEquals(new OrderId(1L), new OrderId(2L));
        // The same value 1 in different subclasses is not equal, so ids of different kinds never
        // match.
        assertNotEquals(new OrderId(1L), new UserId(1L));
        assertThrows(IllegalArgumentException.class, () -> new OrderId(null));
    }

    @Test
    void assertionsRejectOutOfBounds() {
        OrderId id = new OrderId(1L);
        // Range bounds are inclusive: 5 in 1..5 passes, 6 fails.
        assertDoesNotThrow(() -> id.assertArgumentRange(5, 1, 5, "range"));
        assertThrows(IllegalArgumentException.class, () -> id.assertArgumentRange(6, 1, 5, "range"));
        // One bound is a maximum length, and six characters exceed five; with two bounds there is
        // a minimum too, so one character under two fails.
        assertThrows(IllegalArgumentException.class, () -> id.assertArgumentLength("abcdef", 5, "length"));
        assertThrows(IllegalArgumentException.class, () -> id.assertArgumentLength("a", 2, 5, "length"));
        // State checks throw IllegalStateException, unlike the argument checks.
        assertThrows(IllegalStateException.class, () -> id.assertStateTrue(false, "state"));
    }
}
