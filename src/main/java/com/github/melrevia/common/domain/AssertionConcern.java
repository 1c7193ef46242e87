/*
 * Gives implementing types default guard methods that turn a failed check into a Guava
 * Preconditions exception carrying the given message: argument checks throw
 * IllegalArgumentException and the two state checks throw IllegalStateException.
 */
package com.github.melrevia.common.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Use Guava's Preconditions class to describe Assertion concerns
 */
public interface AssertionConcern extends Serializable {

    default void assertArgumentEquals(Object one, Object other, String message) {
        // one must be non-null, else a NullPointerException is thrown instead; other may be null
        // and then counts as unequal.
        Preconditions.checkArgument(one.equals(other), message);
    }

    default void assertArgumentFalse(boolean aBoolean, String message) {
        Preconditions.checkArgument(!aBoolean, message);
    }

    default void assertArgumentTrue(boolean aBoolean, String message) {
        Preconditions.checkArgument(aBoolean, message);
    }

    default void assertArgumentLength(String string, int maximum, String message) {
        // StringUtils.length counts null as 0, so null passes; e.g. maximum 3 accepts "abc" and
        // rejects "abcd".
        int length = StringUtils.length(string);
        Preconditions.checkArgument(length <= maximum, message);
    }

    default void assertArgumentLength(String string, int minimum, int maximum, String message) {
        // Both bounds are inclusive, and a null string (length 0) passes only when minimum is 0.
        int length = StringUtils.length(string);
        Preconditions.checkArgument(length >= minimum && length <= maximum, message);
    }

    default void assertArgumentNotEmpty(String string, String message) {
        // isNotBlank also rejects whitespace-only strings such as "  ", not just null and empty.
        Preconditions.checkArgument(StringUtils.isNotBlank(string), message);
    }

    default void assertArgumentNotEquals(Object one, Object other, String message) {
        // As with assertArgumentEquals, a null one throws NullPointerException.
        Preconditions.checkArgument(!one.equals(other), message);
    }

    default void assertArgumentNotNull(Object object, String message) {
        Preconditions.checkArgument(Objects.nonNull(object), message);
    }

    default void assertArgumentRange(double value, double minimum, double maximum, String message) {
        // Bounds are inclusive; a NaN value fails, since every comparison with NaN is false.
        Preconditions.checkArgument(value >= minimum && value <= maximum, message);
    }

    default void assertArgumentRange(float value, float minimum, float maximum, String message) {
        Preconditions.checkArgument(value >= minimum && value <= maximum, message);
    }

    default void assertArgumentRange(int value, int minimum, int maximum, String message) {
        Preconditions.checkArgument(value >= minimum && value <= maximum, message);
    }

    default void assertArgumentRange(long value, long minimum, long maximum, String message) {
        Preconditions.checkArgument(value >= minimum && value <= maximum, message);
    }

    default void assertStateFalse(boolean aBoolean, String message) {
        // Use the state checks for an object's own condition rather than a caller's argument.
        Preconditions.checkState(!aBoolean, message);
    }

    default void assertStateTrue(boolean aBoolean, String message) {
        Preconditions.checkState(aBoolean, message);
    }

}
