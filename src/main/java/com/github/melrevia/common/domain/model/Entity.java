package com.github.melrevia.common.domain.model;

import com.github.melrevia.common.domain.AssertionConcern;

/**
 * 实体接口。
 * 具有唯一标识符的领域对象，与所寄生的容器在整个生命周期中相等
 */
public interface Entity extends AssertionConcern {

}
