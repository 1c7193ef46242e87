package com.github.melrevia.common.domain.notification;

/**
 * 通知发布接口
 */
public interface NotificationPublisher {

    /**
     * 发布通知
     *
     * @param notification 通知
     */
    void publish(Notification notification);

    /**
     * 添加通知订阅者
     *
     * @param notificationSubscriber 通知订阅者
     */
    void addNotificationSubscriber(NotificationSubscriber notificationSubscriber);
}
