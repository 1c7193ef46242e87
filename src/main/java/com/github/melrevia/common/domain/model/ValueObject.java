package com.github.melrevia.common.domain.model;

import com.github.melrevia.common.domain.AssertionConcern;

/**
 * 值对象接口
 * 一种描述“东西是什么”的事物
 * 由多个值对象组成的具有概念整体的对象
 * 作为不变量提供，不需要统一
 */
public interface ValueObject extends AssertionConcern {

}
