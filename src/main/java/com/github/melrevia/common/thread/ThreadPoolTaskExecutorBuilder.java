/*
 * Collects thread pool settings through chained setters, applies them to a new Spring
 * ThreadPoolTaskExecutor in build, initializes it and, when monitoring is on, schedules periodic
 * status logging on one static scheduler shared by every builder. Setters only store values;
 * nothing is checked until build, where initialize creates the underlying ThreadPoolExecutor.
 * Defaults give as many core threads as available processors, twice that as maximum, a 10000-slot
 * queue, the abort policy, core threads that time out after 60 seconds, and a decorator that wraps
 * each task in MDC set-up and clear-up calls.
 */
package com.github.melrevia.common.thread;

import com.github.melrevia.common.util.MdcUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * ThreadPoolTaskExecutorBuilder构造器
 *
 */
public class ThreadPoolTaskExecutorBuilder {
    /**
     * 日志记录对象
     */
    private static final Logger logger = LoggerFactory.getLogger(ThreadPoolTaskExecutorBuilder.class);

    /**
     * 默认线程池大小，为JVM可用处理器的数量
     */
    private static final int DEFAULT_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * 默认阻塞队列大小
     */
    private static final int DEFAULT_QUEUE_CAPACITY = 10000;

    /**
     * 线程池监控定时调度器
     */
    private static ScheduledThreadPoolExecutor monitorExecutor;
    /**
     * 默认线程池监控间隔
     */
    private static final long MONITOR_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();

    /**
     * 默认核心线程数
     * {@link ThreadPoolExecutor#corePoolSize}
     */
    private int corePoolSize = DEFAULT_POOL_SIZE;
    /**
     * 默认最大线程数
     * {@link ThreadPoolExecutor#maximumPoolSize}
     */
    private int maxPoolSize = DEFAULT_POOL_SIZE * 2;
    /**
     * 是否等待线程池中所有任务处理完成后才开始销毁线程池
     */
    private boolean waitForTasksToCompleteOnShutdown = false;
    /**
     * 销毁线程池时，最长被允许等待时间，单位秒
     */
    private int awaitTerminationSeconds = 3;
    /**
     * 线程名前缀
     * {@link ThreadPoolTaskExecutor#threadNamePrefix}
     */
    private String threadNamePrefix;
    /**
     * 队列大小
     * {@link java.util.concurrent.LinkedBlockingQueue#LinkedBlockingQueue(int)}
     */
    private int queueCapacity = DEFAULT_QUEUE_CAPACITY;
    /**
     * 拒绝策略
     */
    private RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();
    /**
     * 允许核心线程超时，超时释放，默认允许
     */
    private boolean allowCoreThreadTimeOut = true;
    /**
     * 超时时间
     */
    private int keepAliveSeconds = 60;
    /**
     * 任务装饰器
     * {@link MdcTraceTaskDecorator}
     */
    private TaskDecorator taskDecorator = new MdcTraceTaskDecorator();
    /**
     * 是否为守护线程；默认不是
     */
    private boolean daemon = false;
    /**
     * 线程优先级，最小1，最大10；默认5
     */
    private int threadPriority = Thread.NORM_PRIORITY;

    /**
     * 默认调度周期
     */
    private long period = MONITOR_INTERVAL_MILLIS;

    /**
     * 线程监控开关
     */
    private boolean monitorEnabled = false;

    /**
     * Not checked against maxPoolSize here; on a 4-processor machine the defaults are 4 and 8, so
     * corePoolSize(10) alone makes build throw IllegalArgumentException from the
     * ThreadPoolExecutor constructor.
     */
    public ThreadPoolTaskExecutorBuilder corePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder maxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder waitForTasksToCompleteOnShutdown(boolean waitForTasksToCompleteOnShutdown) {
        this.waitForTasksToCompleteOnShutdown = waitForTasksToCompleteOnShutdown;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder awaitTerminationSeconds(int awaitTerminationSeconds) {
        this.awaitTerminationSeconds = awaitTerminationSeconds;
        return this;
    }

    /**
     * A positive value gives a LinkedBlockingQueue, zero or less a SynchronousQueue; threads above
     * the core count start only once the queue is full, so with 10000 slots extra threads appear
     * only after 10000 tasks are waiting.
     */
    public ThreadPoolTaskExecutorBuilder queueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder rejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
        this.rejectedExecutionHandler = rejectedExecutionHandler;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder threadNamePrefix(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
        return this;
    }

    /**
     * With true, the default, idle core threads also exit after keepAliveSeconds, so an idle pool
     * can shrink to no threads.
     */
    public ThreadPoolTaskExecutorBuilder allowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder keepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder taskDecorator(TaskDecorator taskDecorator) {
        this.taskDecorator = taskDecorator;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder daemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    /**
     * Thread.setPriority rejects values outside 1 to 10 with IllegalArgumentException when a pool
     * thread is created.
     */
    public ThreadPoolTaskExecutorBuilder threadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
        return this;
    }

    public ThreadPoolTaskExecutorBuilder monitorEnable(boolean flag) {
        this.monitorEnabled = flag;
        return this;
    }

    /**
     * Milliseconds, read only when monitoring is on; it is both the upper bound of the random
     * first delay and the fixed rate.
     */
    public ThreadPoolTaskExecutorBuilder setMonitorPeriod(long period) {
        this.period = period;
        return this;
    }

    public ThreadPoolTaskExecutor build() {
        ThreadPoolTaskExecutor threadPool = new ThreadPoolTaskExecutor();

        threadPool.setCorePoolSize(corePoolSize);
        threadPool.setMaxPoolSize(maxPoolSize);
        threadPool.setWaitForTasksToCompleteOnShutdown(waitForTasksToCompleteOnShutdown);
        threadPool.setAwaitTerminationSeconds(awaitTerminationSeconds);
        threadPool.setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);
        threadPool.setKeepAliveSeconds(keepAliveSeconds);
        // A null prefix lets Spring pick its default thread name prefix.
        threadPool.setThreadNamePrefix(threadNamePrefix);
        threadPool.setQueueCapacity(queueCapacity);
        threadPool.setTaskDecorator(taskDecorator);
        threadPool.setDaemon(daemon);
        threadPool.setThreadPriority(threadPriority);
        threadPool.setRejectedExecutionHandler(rejectedExecutionHandler);

        // Must follow all setters, since initialize builds the ThreadPoolExecutor from the values
        // set so far.
        threadPool.initialize();

        // Scheduled only after initialize, because getThreadPoolExecutor in the monitor task
        // throws IllegalStateException on an uninitialized executor.
        if (monitorEnabled) {
            initMonitor(threadPool, period);
        }

        return threadPool;
    }

    /**
     * 初始化线程池监控
     *
     * @param threadPool
     * @param period
     */
    private void initMonitor(ThreadPoolTaskExecutor threadPool, long period) {
        // The first run waits a random delay in [0, period) to spread the logs of several pools;
        // with the default 300000 ms the first line comes within five minutes, then one every five
        // minutes.
        getMonitorExecutor().scheduleAtFixedRate(() -> {
            try {
                ThreadPoolExecutor poolExecutor = threadPool.getThreadPoolExecutor();
                String status;
                // Terminated is tested first because a terminated pool also reports isShutdown as
                // true.
                if (poolExecutor.isTerminated()) {
                    status = "Terminated";
                } else {
                    status = poolExecutor.isShutdown() ? "Shutdown" : "Running";
                }

                logger.info("Monitor ThreadPool [{}%d] status [{}] poolSize [{}] maxPoolSize [{}] activeCount [{}] taskCount [{}] completedTaskCount [{}] queueSize [{}]",
                        threadNamePrefix,
                        status,
                        poolExecutor.getPoolSize(),
                        poolExecutor.getMaximumPoolSize(),
                        poolExecutor.getActiveCount(),
                        poolExecutor.getTaskCount(),
                        poolExecutor.getCompletedTaskCount(),
                        poolExecutor.getQueue().size()
                );
            } catch (Exception e) {
                // Catching here keeps the schedule alive, since scheduleAtFixedRate stops all
                // later runs once one run throws.
                logger.error("Monitor ThreadPool [{}%d] thrown exception", threadNamePrefix, e);
            }
        }, RandomUtils.nextLong(0, period), period, TimeUnit.MILLISECONDS);
    }

    /**
     * 获取监控调度器
     *
     * @return
     */
    private static ScheduledThreadPoolExecutor getMonitorExecutor() {
        // Created lazily, once, under the class lock; its DEFAULT_POOL_SIZE daemon threads serve
        // the monitors of every built pool and do not keep the JVM running.
        if (Objects.isNull(monitorExecutor)) {
            synchronized (ThreadPoolTaskExecutorBuilder.class) {
                if (Objects.isNull(monitorExecutor)) {
                    monitorExecutor = new ScheduledThreadPoolExecutor(DEFAULT_POOL_SIZE, new ThreadFactoryBuilder().setNameFormat("TaskExecutor-Monitor-%d").setDaemon(true).build());
                }
            }
        }
        return monitorExecutor;
    }

    /**
     * MDC日志追踪追踪任务装饰器
     */
    private static class MdcTraceTaskDecorator implements TaskDecorator {
        @Override
        public Runnable decorate(Runnable runnable) {
            // The MDC calls sit inside the returned Runnable, so they run on the pool thread when
            // the task executes, not on the thread that submitted it.
            return () -> {
                try {
                    MdcUtils.setContextMap();
                    runnable.run();
                } finally {
                    // In finally so the clear-up runs even when the task throws, before the worker
                    // thread moves on to its next task.
                    MdcUtils.clearContextMap();
                }
            };
        }
    }
}
