/*
 * Marks serializable domain events that each report a timestamp.
 */
package com.github.melrevia.common.domain.event;

import java.io.Serializable;

/**
 * 域事件接口。
 * 领域事件用于表示领域中的各种活动。
 */
public interface DomainEvent extends Serializable {
    long getTimestamp();
}
