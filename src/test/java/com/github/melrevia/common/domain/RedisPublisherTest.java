/*
 * Integration test of the Redis-backed domain event and notification publishers against a live
 * Redis server reached through Redisson. Static recorders are registered as subscribers while the
 * Spring configuration is built, each pushes what it receives into a blocking queue, and each test
 * publishes and then polls that queue with a timeout. The tests cover routing by event class,
 * single handling when one subscriber sits on two publishers, notification delivery, and
 * publishing that waits for a JDBC commit and is dropped on rollback.
 */
package com.github.melrevia.common.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.melrevia.common.domain.event.DomainEvent;
import com.github.melrevia.common.domain.event.DomainEventSubscriber;
import com.github.melrevia.common.domain.event.RedisEventPublisher;
import com.github.melrevia.common.domain.notification.Notification;
import com.github.melrevia.common.domain.notification.NotificationSubscriber;
import com.github.melrevia.common.domain.notification.RedisNotificationPublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.support.TransactionTemplate;

@SpringJUnitConfig(RedisPublisherTest.DomainConfiguration.class)
class RedisPublisherTest {

    /**
     * One class serves as both DomainEvent and Notification so a recorder can subscribe through
     * either interface; timestamp is fixed when the object is constructed.
     */
    static class Event implements DomainEvent, Notification {
        final String name;
        final long timestamp = System.currentTimeMillis();

        Event(String name) {
            this.name = name;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    static class OrderPlaced extends Event {
        OrderPlaced(String name) {
            super(name);
        }
    }

    static class OrderCancelled extends Event {
        OrderCancelled(String name) {
            super(name);
        }
    }

    static class OrderPaid extends Event {
        OrderPaid(String name) {
            super(name);
        }
    }

    static class OrderShipped extends Event {
        OrderShipped(String name) {
            super(name);
        }
    }

    /**
     * Records every event or notification it gets into received; the type it was built with is the
     * class it subscribes to through both interfaces.
     */
    static class Recorder<T extends Event> implements DomainEventSubscriber<T>, NotificationSubscriber<T> {
        final BlockingQueue<Event> received = new LinkedBlockingQueue<>();
        final Class<T> type;

        Recorder(Class<T> type) {
            this.type = type;
        }

        @Override
        public void handleEvent(T event) {
            received.add(event);
        }

        @Override
        public Class<T> subscribedToEvent() {
            return type;
        }

        @Override
        public void read(T notification) {
            received.add(notification);
        }

        @Override
        public Class<T> subscribedToNotification() {
            return type;
        }

        /**
         * Waits up to five seconds and returns null on timeout, so a caller that then reads name
         * fails with a NullPointerException instead of hanging.
         */
        Event next() throws InterruptedException {
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Static so the bean methods of the static configuration class can register the very objects
     * the tests later read; the queues therefore live for the whole test class and are shared by
     * all its tests.
     */
    static final Recorder<OrderPlaced> placed = new Recorder<>(OrderPlaced.class);
    static final Recorder<OrderCancelled> cancelled = new Recorder<>(OrderCancelled.class);
    static final Recorder<OrderPaid> paid = new Recorder<>(OrderPaid.class);
    static final Recorder<OrderShipped> shipped = new Recorder<>(OrderShipped.class) {
        @Override
        public void handleEvent(OrderShipped event) {
            try {
                // a slow subscriber: still busy when the next event arrives
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Recording happens only after the pause, so queue order shows the order in which
            // handling finished.
            super.handleEvent(event);
        }
    };

    @Configuration
    static class DomainConfiguration extends AbstractDomainConfiguration {

        /**
         * Shut down with the Spring context so Redisson's connections and threads end after the
         * tests.
         */
        @Bean(destroyMethod = "shutdown")
        RedissonClient redissonClient() {
            // A REDIS_ADDRESS system property wins over the environment variable of the same name;
            // Objects.toString falls back to the local default only when the variable is unset.
            String address = System.getProperty("REDIS_ADDRESS",
                    Objects.toString(System.getenv("REDIS_ADDRESS"), "redis://127.0.0.1:6379"));
            Config config = new Config();
            config.useSingleServer().setAddress(address);
            return Redisson.create(config);
        }

        @Bean
        RedissonConnectionFactory redissonConnectionFactory(RedissonClient redissonClient) {
            return new RedissonConnectionFactory(redissonClient);
        }

        @Bean
        StringRedisTemplate redisTemplate(RedissonConnectionFactory redissonConnectionFactory) {
            return new StringRedisTemplate(redissonConnectionFactory);
        }

        @Bean
        RedisMessageListenerContainer container(RedissonConnectionFactory redissonConnectionFactory) {
            return redisMessageListenerContainer(redissonConnectionFactory);
        }

        @Bean
        RedisEventPublisher eventPublisherWithSubscribers(RedisMessageListenerContainer container, StringRedisTemplate redisTemplate,
                                           RedissonClient redissonClient) {
            // Only this publisher becomes a bean and is injected into the tests; it carries the
            // placed, cancelled and shipped recorders.
            RedisEventPublisher publisher = domainEventPublisher(container, redisTemplate, redissonClient);
            publisher.addEventSubscriber(placed);
            publisher.addEventSubscriber(cancelled);
            publisher.addEventSubscriber(shipped);
            // the same subscriber on a second node
            domainEventPublisher(container, redisTemplate, redissonClient).addEventSubscriber(shipped);
            return publisher;
        }

        @Bean
        RedisNotificationPublisher notificationPublisherWithSubscribers(RedisMessageListenerContainer container,
                                                         StringRedisTemplate redisTemplate, RedissonClient redissonClient) {
            // paid is registered here only and with no event publisher.
            RedisNotificationPublisher publisher = notificationPublisher(container, redisTemplate, redissonClient);
            publisher.addNotificationSubscriber(paid);
            return publisher;
        }
    }

    @Autowired
    RedisEventPublisher eventPublisher;

    @Autowired
    RedisNotificationPublisher notificationPublisher;

    @Test
    void deliversEventsToTheirSubscriberOnly() throws Exception {
        eventPublisher.publish(new OrderPlaced("first"));
        // The delivered object must keep its concrete class, OrderPlaced, not just the base Event.
        Event first = placed.next();
        assertEquals("first", first.name);
        assertEquals(OrderPlaced.class, first.getClass());
        // let the subscriber release its lock before the next message
        Thread.sleep(500);

        eventPublisher.publish(new OrderPlaced("second"));
        assertEquals("second", placed.next().name);

        eventPublisher.publish(new OrderCancelled("other"));
        assertEquals("other", cancelled.next().name);
        // The cancelled event must not also reach the placed recorder; 300 ms of silence is taken
        // as proof.
        assertNull(placed.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void handlesEachEventOnceAcrossNodesWhileTheSubscriberIsStillBusy() throws Exception {
        // The second event is published 200 ms into the first one's 500 ms handling, while shipped
        // is subscribed on both publishers; the test expects exactly one, two in that order, so
        // neither a duplicate from the second publisher nor a lost or reordered event passes.
        eventPublisher.publish(new OrderShipped("one"));
        Thread.sleep(200);
        eventPublisher.publish(new OrderShipped("two"));
        List<String> names = new ArrayList<>();
        // Drains until two seconds pass with nothing new, long enough for both 500 ms handlings
        // and any duplicate to arrive.
        for (Event event; (event = shipped.received.poll(2, TimeUnit.SECONDS)) != null; ) {
            names.add(event.name);
        }
        assertEquals(Arrays.asList("one", "two"), names);
    }

    @Test
    void deliversNotificationsToReaders() throws Exception {
        OrderPaid notification = new OrderPaid("paid");
        notificationPublisher.publish(notification);
        Event read = paid.next();
        assertEquals("paid", read.name);
        // The read notification must carry the published timestamp, not one taken when the
        // reader's object was made.
        assertEquals(notification.getTimestamp(), read.getTimestamp());
    }

    @Test
    void publishesInsideTransactionsOnlyAfterCommit() throws Exception {
        // A plain JDBC transaction manager over an in-memory H2 database gives the publisher a
        // transaction to bind to; no table is used.
        TransactionTemplate transaction = new TransactionTemplate(
                new DataSourceTransactionManager(new DriverManagerDataSource("jdbc:h2:mem:events")));

        transaction.executeWithoutResult(status -> {
            eventPublisher.publish(new OrderCancelled("committed"));
            try {
                // Inside the transaction nothing may arrive within 500 ms, because publishing
                // waits for the commit.
                assertNull(cancelled.received.poll(500, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Once executeWithoutResult returns and the transaction commits, the held event is
        // delivered.
        assertEquals("committed", cancelled.next().name);
        // Same pause as in the first test, before the cancelled recorder gets another event.
        Thread.sleep(500);

        transaction.executeWithoutResult(status -> {
            eventPublisher.publish(new OrderCancelled("rolled back"));
            // Marking rollback-only makes the template roll back on exit, so the event published
            // above must never be sent; one second of silence is the check.
            status.setRollbackOnly();
        });
        assertNull(cancelled.received.poll(1, TimeUnit.SECONDS));
    }
}
