package com.github.melrevia.common.domain.model;

/**
 * 应用于命令利用乐观锁进行控制并发的情况。
 */
public class ConcurrencySafeEntity implements Entity {
}
