package com.github.melrevia.common.util;

import java.util.Objects;

import org.springframework.web.context.request.RequestContextHolder;

public final class RequestUtils {

    private RequestUtils() {

    }

    /**
     * @return true when the current thread is not serving an HTTP request
     */
    public static boolean isNotHttpRequest() {
        // Request attributes are bound per thread, so a thread without them counts as not HTTP,
        // even inside a web application.
        return Objects.isNull(RequestContextHolder.getRequestAttributes());
    }
}
