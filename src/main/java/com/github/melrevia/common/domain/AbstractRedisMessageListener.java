package com.github.melrevia.common.domain;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

public abstract class AbstractRedisMessageListener implements MessageListener {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractRedisMessageListener.class);

    private static final long DEFAULT_LOCKED_TIME = Duration.ofMinutes(5).toMillis();

    private RedissonClient redissonClient;
    private Class<?> subscriberClass;

    public AbstractRedisMessageListener(RedissonClient redissonClient, Class<?> subscriberClass) {
        this.redissonClient = redissonClient;
        this.subscriberClass = subscriberClass;
    }

    /**
     * The subscriber listens to the published messages. Use distributed locks to ensure that
     * messages are not processed repeatedly even if they are repeatedly delivered.
     */
    @Override
    public void onMessage(Message message, byte[] pattern) {
        try {
            doHandleWithLock(message);
        } catch (Exception e) {
            logger.error("Listen message '{}' thrown exception", message, e);
        }
    }

    private String toTopic(byte[] pattern) {
        return StringUtils.toEncodedString(pattern, StandardCharsets.UTF_8);
    }

    private void doHandleWithLock(Message message) {
        String lockName = toTopic(message.getChannel()) + ":" + subscriberClass.getName();
        RLock rLock = redissonClient.getLock(lockName);

        if (rLock.isLocked()) {
            logger.info("Do nothing as cannot get Lock with name '{}'", lockName);
            return;
        }

        try {
            // Obtain a distributed lock that is released automatically after the lease time
            // After handling, the lock is unlocked manually
            rLock.lock(DEFAULT_LOCKED_TIME, TimeUnit.MILLISECONDS);
            doHandle(message);
        } catch (Exception e) {
            logger.error("Handle message '{}' with Lock failed", message, e);
        } finally {
            rLock.unlock();
        }
    }

    public abstract void doHandle(Message message);

}
