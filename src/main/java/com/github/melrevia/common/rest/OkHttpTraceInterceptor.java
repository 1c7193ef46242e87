/*
 * Adds an X-TraceId header to every outgoing OkHttp request, reusing the MDC trace id or
 * generating a new one when that id is blank.
 */
package com.github.melrevia.common.rest;

import com.github.melrevia.common.util.MdcUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 微服务链路跟踪拦截器<br>
 * 如果MDC中有链路追踪id，则使用该链路追踪id，没有，则取新生成的。加入到请求头header中
 *
 */
public class OkHttpTraceInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String traceId = MdcUtils.getTraceIdFromMdc();
        if (StringUtils.isBlank(traceId)) {
            traceId = MdcUtils.newTraceId();
        }

        Request request = chain.request()
                .newBuilder()
                .addHeader("X-TraceId", traceId)
                .build();

        return chain.proceed(request);
    }
}
