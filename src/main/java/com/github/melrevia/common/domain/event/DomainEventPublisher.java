package com.github.melrevia.common.domain.event;

/**
 * 领域事件发布接口
 */
public interface DomainEventPublisher {

    /**
     * 发布event
     *
     * @param event 领域事件
     */
    void publish(DomainEvent event);

    /**
     * 添加事件订阅者
     *
     * @param domainEventSubscriber 事件订阅者
     */
    void addEventSubscriber(DomainEventSubscriber domainEventSubscriber);
}
