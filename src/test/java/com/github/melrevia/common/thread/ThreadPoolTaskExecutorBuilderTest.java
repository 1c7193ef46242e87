/*
 * Builds a one-thread pool through ThreadPoolTaskExecutorBuilder and submits the same task twice.
 * Each run reports the MDC trace id and thread name it saw. The results must show a trace id, the
 * chosen name prefix, the same thread for both runs, and different ids.
 */
package com.github.melrevia.common.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.melrevia.common.util.MdcUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

class ThreadPoolTaskExecutorBuilderTest {

    @Test
    void runsTasksWithTraceIdAndPrefix() throws Exception {
        // Core and max size of 1 force both tasks onto one thread, so the id check tests reuse of
        // that thread.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutorBuilder().threadNamePrefix("orders-")
                .corePoolSize(1).maxPoolSize(1).build();
        try {
            Callable<String[]> task = () -> new String[]{MdcUtils.getTraceIdFromMdc(), Thread.currentThread().getName()};
            String[] first = executor.submit(task).get(5, TimeUnit.SECONDS);
            String[] second = executor.submit(task).get(5, TimeUnit.SECONDS);
            assertNotNull(first[0]);
            assertTrue(first[1].startsWith("orders-"), first[1]);
            // the same pool thread gets a fresh trace id once the previous task's MDC is cleared
            assertEquals(first[1], second[1]);
            assertNotEquals(first[0], second[0]);
        } finally {
            // Shutdown in finally releases the pool thread even when an assertion fails.
            executor.shutdown();
        }
    }
}
