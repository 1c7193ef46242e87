package com.github.melrevia.common.domain;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

public abstract class AbstractRedisMessageListener implements MessageListener {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractRedisMessageListener.class);

    /**
     * 5 minutes, 300000 ms. If doHandle runs longer, the lock expires and a redelivery of the same
     * message can be handled concurrently.
     */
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
        // Exceptions are logged, not rethrown, so one bad message does not disturb the container's
        // delivery of others.
        try {
            doHandleWithLock(message);
        } catch (Exception e) {
            logger.error("Listen message '{}' thrown exception", message, e);
        }
    }

    private String toTopic(byte[] channel) {
        return StringUtils.toEncodedString(channel, StandardCharsets.UTF_8);
    }

    private void doHandleWithLock(Message message) throws InterruptedException {
        // One lock per message, so another message on the channel is not skipped while this one is
        // handled
        String lockName = toTopic(message.getChannel()) + ":" + subscriberClass.getName() + ":"
                + DigestUtils.sha256Hex(message.getBody());
        RLock rLock = redissonClient.getLock(lockName);

        // Obtain a distributed lock without waiting, released automatically after the lease time;
        // a delivery that finds it held is a duplicate and does nothing
        if (!rLock.tryLock(0, DEFAULT_LOCKED_TIME, TimeUnit.MILLISECONDS)) {
            logger.info("Do nothing as cannot get Lock with name '{}'", lockName);
            return;
        }

        try {
            // After handling, the lock is unlocked manually
            doHandle(message);
        } catch (Exception e) {
            logger.error("Handle message '{}' with Lock failed", message, e);
        } finally {
            // After the lease has expired the lock is no longer held, and unlock would throw
            // IllegalMonitorStateException.
            if (rLock.isHeldByCurrentThread()) {
                rLock.unlock();
            }
        }
    }

    /**
     * Called only while this listener holds the message lock. Its exceptions are logged, not
     * propagated.
     */
    public abstract void doHandle(Message message);

}
