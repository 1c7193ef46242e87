package com.github.melrevia.common.mybatis.proxy;

import java.util.Objects;

/**
 * Holds the return value of one mapper call, so that advisors can replace it in postHandle
 */
public class MapperResult {

    /**
     * Not final, so an advisor can replace the value after the call; null is an allowed value.
     */
    private Object result;

    public MapperResult(Object result) {
        this.result = result;
    }

    public Object get() {
        return result;
    }

    public void set(Object result) {
        this.result = result;
    }

    public boolean isNull() {
        return Objects.isNull(result);
    }
}
