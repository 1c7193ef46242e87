/*
 * Publishes notifications and connects subscribers to them over Redis pub/sub. publish hands each
 * notification to the inherited publishOnTransactionSynchronization, and the publisher is built
 * with an FstSerializer. addNotificationSubscriber registers a listener on the shared container,
 * on a channel named by the subscribed notification class. Incoming messages are decoded by the
 * inherited toSubject and passed to that subscriber's read.
 */
package com.github.melrevia.common.domain.notification;

import com.github.melrevia.common.domain.AbstractRedisMessageListener;
import com.github.melrevia.common.domain.AbstractRedisSubjectPublisher;
import com.github.melrevia.common.serializer.FstSerializer;

import org.redisson.api.RedissonClient;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

public class RedisNotificationPublisher extends AbstractRedisSubjectPublisher<Notification> implements NotificationPublisher  {

    private RedisMessageListenerContainer messageListenerContainer;
    private RedissonClient redissonClient;

    public RedisNotificationPublisher(RedisMessageListenerContainer messageListenerContainer,
                                      RedisTemplate redisTemplate, RedissonClient redissonClient) {
        super(redisTemplate, new FstSerializer());
        this.messageListenerContainer = messageListenerContainer;
        this.redissonClient = redissonClient;
    }

    @Override
    public void publish(Notification notification) {
        publishOnTransactionSynchronization(notification);
    }

    @Override
    public void addNotificationSubscriber(NotificationSubscriber notificationSubscriber) {
        // The subscriber's class goes to the listener base with the Redisson client. Decoding is
        // reached through the outer publisher's toSubject.
        messageListenerContainer.addMessageListener(new AbstractRedisMessageListener(redissonClient, notificationSubscriber.getClass()) {
            @Override
            public void doHandle(Message message) {
                Notification notification = RedisNotificationPublisher.this.toSubject(message);
                logger.info("Dispatching Notification: '{}' to NotificationSubscriber '{}'", notification, notificationSubscriber);
                notificationSubscriber.read(notification);
            }
        }, new ChannelTopic(notificationSubscriber.subscribedToNotification().getName()));
    }
}
