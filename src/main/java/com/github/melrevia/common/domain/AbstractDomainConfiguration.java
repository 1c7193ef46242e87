/*
 * Gives subclasses factory methods for Redis pub/sub messaging: one builds a listener container
 * over a Redisson connection factory with its own thread pool, and the other two build event and
 * notification publishers from that container, a RedisTemplate and a RedissonClient. The container
 * must exist before the publishers, since both take it as an argument; the methods are protected
 * and unannotated, so a subclass decides how they are exposed.
 */
package com.github.melrevia.common.domain;

import com.github.melrevia.common.domain.event.RedisEventPublisher;
import com.github.melrevia.common.domain.notification.RedisNotificationPublisher;
import com.github.melrevia.common.thread.ThreadPoolTaskExecutorBuilder;

import org.redisson.api.RedissonClient;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public abstract class AbstractDomainConfiguration {

    protected RedisMessageListenerContainer redisMessageListenerContainer(RedissonConnectionFactory redissonConnectionFactory) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redissonConnectionFactory);
        // The name prefix marks listener threads in logs and thread dumps; it is the only builder
        // setting changed here.
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutorBuilder().threadNamePrefix("RedisMessageListenerContainer-").build();
        container.setTaskExecutor(taskExecutor);
        return container;
    }

    /**
     * The publisher registers its listeners on the container passed in, so the same container
     * instance should be shared by both publishers.
     */
    protected RedisEventPublisher domainEventPublisher(final RedisMessageListenerContainer messageListenerContainer,
                                                       final RedisTemplate redisTemplate, final RedissonClient redissonClient) {
        return new RedisEventPublisher(messageListenerContainer, redisTemplate, redissonClient);
    }

    protected RedisNotificationPublisher notificationPublisher(final RedisMessageListenerContainer messageListenerContainer,
                                                               final RedisTemplate redisTemplate, final RedissonClient redissonClient) {
        return new RedisNotificationPublisher(messageListenerContainer, redisTemplate, redissonClient);
    }

}
