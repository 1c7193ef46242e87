/*
 * Receives notifications of type T and names that type for channel routing.
 */
package com.github.melrevia.common.domain.notification;

/**
 * 通知订阅者接口
 * @param <T> 通知类型
 */
public interface NotificationSubscriber<T extends Notification> {

    void read(T notification);

    Class<T> subscribedToNotification();
}
