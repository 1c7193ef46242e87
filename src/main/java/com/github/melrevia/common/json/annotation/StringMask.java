/*
 * Marks a String field or getter whose JSON value is masked; pattern picks which part is hidden,
 * and length sets how many characters at each end are kept or hidden.
 */
package com.github.melrevia.common.json.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记 String 类型的字段，在序列化时进行脱敏处理
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface StringMask {

    // Also the length that the serializer uses when a property carries no annotation.
    int DEFAULT_MASK_LENGTH = 4;

    /**
     * 设置默认的脱敏模式
     */
    MaskPattern pattern() default MaskPattern.MIDDLE;

    /**
     * 设置脱敏长度
     */
    int length() default DEFAULT_MASK_LENGTH;

    enum MaskPattern {
        /** 字符串头部和尾部 */
        HEAD_TAIL,
        /** 字符串中部 */
        MIDDLE;
    }

}
