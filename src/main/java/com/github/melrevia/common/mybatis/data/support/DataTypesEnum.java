/*
 * Data permission scopes; DataMapperAwareAdvisor skips filtering for ALL and maps the others to
 * criteria columns.
 */
package com.github.melrevia.common.mybatis.data.support;

public enum DataTypesEnum {
    /**
     * 组织架构集合
     */
    CUSTOMIZED,

    /**
     * 全集团
     */
    ALL,

    /**
     * 公司级
     */
    CORP,

    /**
     * 部门级
     */
    DEPT,

    /**
     * 个人级
     */
    OWNER
}
