/*
 * Maps a stored integer status to USABLE (1) or DISABLED (0) and back; valueOf(Integer) overloads
 * the generated valueOf(String) and scans a copy of the constants cached once.
 */
package com.github.melrevia.common.constant;

import java.util.Arrays;

/**
 * Where the value field indicates Boolean.TRUE
 */
public enum StatusEnum {

    USABLE(1, "可用的"), DISABLED(0, "不可用");

    private Integer value;
    private String description;

    /**
     * values() builds a new array on every call, so the static block caches one copy for lookups.
     */
    private static StatusEnum[] values;

    StatusEnum(Integer value, String description) {
        this.value = value;
        this.description = description;
    }

    public Integer getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    static {
        values = StatusEnum.values();
    }

    /**
     * Returns the first constant whose value equals the argument, e.g. 1 gives USABLE; 2 or null
     * throws IllegalArgumentException.
     */
    public static StatusEnum valueOf(Integer value) {
        return Arrays.stream(values).filter(statusEnum -> statusEnum.getValue().equals(value))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("不合法的状态取值：'" + value + "'"));
    }

}
