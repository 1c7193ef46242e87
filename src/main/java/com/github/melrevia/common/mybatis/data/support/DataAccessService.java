/*
 * Supplies the current user's id, data permission types and matching organisation ids, which
 * DataMapperAwareAdvisor turns into query criteria.
 */
package com.github.melrevia.common.mybatis.data.support;

import java.util.List;

public interface DataAccessService {

    /**
     * 获取当前操作用户id
     *
     * @return userId
     */
    Long getUserId();

    /**
     * 获取用户关联组织结构数据查询类型
     *
     * @return
     */
    List<DataTypesEnum> getDataTypes();

    /**
     * 获取用户关联组织结构对应的组织id
     *
     * @return
     */
    List<Long> getDataIds(List<DataTypesEnum> dataTypes);
}
