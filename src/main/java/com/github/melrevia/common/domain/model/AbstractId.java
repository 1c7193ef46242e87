/*
 * Base for value-object identifiers that wrap a Long. The constructor routes the id through
 * setIdentity, and equality and hashing depend only on that id and the exact runtime class.
 */
package com.github.melrevia.common.domain.model;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 抽象Id
 * <p>
 * equals()和hashCode()方法很简单，只是要比较同类型的类。
 * 为了可扩展性，在id验证器中留一个钩子
 *
 */
public abstract class AbstractId implements ValueObject, Serializable {

    private Long identity;

    /**
     * validateIdentity runs during construction, so a subclass override sees its own fields still
     * uninitialized.
     */
    public AbstractId(Long id) {
        setIdentity(id);
    }

    /**
     * 空钩子方法
     *
     * @param id 主键
     */
    protected void validateIdentity(Long id) {
    }

    private void setIdentity(Long id) {
        assertArgumentNotNull(id, "id不能为空");
        // The hook runs after the not-null assertion, and identity is assigned only if both return
        // normally.
        this.validateIdentity(id);
        this.identity = id;
    }

    public Long getIdentity() {
        return this.identity;
    }

    @Override
    public boolean equals(Object object) {
        boolean isEquals = false;
        // Exact class comparison means OrderId(5) and UserId(5) are unequal even though both hold
        // 5.
        if (Objects.nonNull(object) && this.getClass() == object.getClass()) {
            AbstractId that = (AbstractId) object;
            isEquals = this.getIdentity().equals(that.getIdentity());
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(identity).build();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [identity=" + identity + "]";
    }
}
