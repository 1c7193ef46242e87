package com.github.melrevia.common.util;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Trace id held in SLF4J's MDC
 */
public final class MdcUtils {

    public static final String TRACE_ID = "traceId";

    private MdcUtils() {

    }

    public static String getTraceIdFromMdc() {
        return MDC.get(TRACE_ID);
    }

    public static String newTraceId() {
        // Gives 32 hex characters: the 36-character UUID text without its four hyphens.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Makes the current thread's MDC carry a trace id, a new one when it has none
     */
    public static void setContextMap() {
        // An id already set, for example by an outer caller, is kept; a blank value counts as
        // absent.
        if (StringUtils.isBlank(getTraceIdFromMdc())) {
            MDC.put(TRACE_ID, newTraceId());
        }
    }

    public static void clearContextMap() {
        // Removes every MDC entry of this thread, not only the trace id.
        MDC.clear();
    }
}
