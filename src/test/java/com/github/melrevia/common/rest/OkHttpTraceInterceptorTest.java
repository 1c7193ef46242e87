/*
 * Checks that an OkHttp client carrying OkHttpTraceInterceptor sends an X-TraceId header. A local
 * JDK HttpServer records each received header in a queue. The first call must forward the MDC
 * trace id, and a second call made with an empty MDC must send some other, non-empty id.
 */
package com.github.melrevia.common.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.github.melrevia.common.util.MdcUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class OkHttpTraceInterceptorTest {

    @Test
    void sendsTraceIdHeader() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-TraceId"));
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new OkHttpTraceInterceptor()).build();
            Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();

            MDC.put(MdcUtils.TRACE_ID, "trace-1");
            try (Response response = client.newCall(request).execute()) {
                assertEquals(204, response.code());
            }
            // poll waits up to five seconds and yields null if no request arrived, which fails the
            // comparison.
            assertEquals("trace-1", received.poll(5, TimeUnit.SECONDS));

            MDC.clear();
            client.newCall(request).execute().close();
            String generated = received.poll(5, TimeUnit.SECONDS);
            assertFalse(generated.isEmpty());
            assertNotEquals("trace-1", generated);
        } finally {
            // Clearing again in finally keeps the trace id from leaking to later tests on this
            // thread.
            MDC.clear();
            server.stop(0);
        }
    }
}
