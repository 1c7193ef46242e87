package com.github.melrevia.common.domain.event;

/**
 * 领域事件订阅者
 *
 */
public interface DomainEventSubscriber<T extends DomainEvent> {

    /**
     * 处理事件
     *
     * @param domainEvent 领域事件
     */
    void handleEvent(T domainEvent);

    /**
     * @return 订阅的事件
     */
    Class<T> subscribedToEvent();
}
