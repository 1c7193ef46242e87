/*
 * Marks serializable notifications that each report a timestamp.
 */
package com.github.melrevia.common.domain.notification;

import java.io.Serializable;

/**
 * 通知接口
 *
 */
public interface Notification extends Serializable {
    long getTimestamp();
}
