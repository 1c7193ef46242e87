package com.github.melrevia.common.mybatis.data.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a mapper method whose queries are restricted by data permission.
 * Only effective at the method level.
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DataPermission {

    /**
     * The definition of the data column, which stands for the data 'owner'
     *
     * @return owner data column
     */
    String ownerCriteria() default "owner_id";

    /**
     * The definition of the data column, which stands for the data 'organization'
     *
     * @return organization data column
     */
    String orgCriteria() default "organisation_id";
}
