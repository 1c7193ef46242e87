/*
 * Publishes domain events and connects subscribers to them over Redis pub/sub. publish hands each
 * event to the inherited publishOnTransactionSynchronization, and the publisher is built with an
 * FstSerializer. addEventSubscriber registers a listener on the shared container, on a channel
 * named by the subscribed event class. Incoming messages are turned back into events by the
 * inherited toSubject and passed to that subscriber's handleEvent.
 */
package com.github.melrevia.common.domain.event;

import com.github.melrevia.common.domain.AbstractRedisMessageListener;
import com.github.melrevia.common.domain.AbstractRedisSubjectPublisher;
import com.github.melrevia.common.serializer.FstSerializer;

import org.redisson.api.RedissonClient;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

public class RedisEventPublisher extends AbstractRedisSubjectPublisher<DomainEvent> implements DomainEventPublisher {

    private RedisMessageListenerContainer messageListenerContainer;
    private RedissonClient redissonClient;

    public RedisEventPublisher(RedisMessageListenerContainer messageListenerContainer,
                               RedisTemplate redisTemplate, RedissonClient redissonClient) {
        super(redisTemplate, new FstSerializer());
        this.messageListenerContainer = messageListenerContainer;
        this.redissonClient = redissonClient;
    }

    @Override
    public void publish(DomainEvent event) {
        publishOnTransactionSynchronization(event);
    }

    @Override
    public void addEventSubscriber(DomainEventSubscriber domainEventSubscriber) {
        // The subscriber's class goes to the listener base together with the Redisson client.
        // Decoding is reached through RedisEventPublisher.this, so it uses this publisher's
        // inherited toSubject.
        messageListenerContainer.addMessageListener(new AbstractRedisMessageListener(redissonClient, domainEventSubscriber.getClass()) {
            @Override
            public void doHandle(Message message) {
                DomainEvent event = RedisEventPublisher.this.toSubject(message);
                logger.info("Dispatching DomainEvent: '{}' to DomainEventSubscriber '{}'", event, domainEventSubscriber);
                domainEventSubscriber.handleEvent(event);
            }
        }, new ChannelTopic(domainEventSubscriber.subscribedToEvent().getName()));
    }
}
