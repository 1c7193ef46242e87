/*
 * Restricts mapper methods annotated with DataPermission to the rows the current user may see.
 * Before the call, it asks the subclass's DataAccessService for the user's data types. It turns
 * them into a CriteriaData that maps the annotation's column names to allowed ids, and stores that
 * in DataAccessHelper's thread-local, which the helper reads when it rewrites paged and count SQL.
 * After the call, the thread-local is cleared.
 */
package com.github.melrevia.common.mybatis.data;

import com.github.melrevia.common.mybatis.data.annotation.DataPermission;
import com.github.melrevia.common.mybatis.data.support.CriteriaData;
import com.github.melrevia.common.mybatis.data.support.DataAccessHelper;
import com.github.melrevia.common.mybatis.data.support.DataAccessService;
import com.github.melrevia.common.mybatis.data.support.DataTypesEnum;
import com.github.melrevia.common.mybatis.proxy.MapperAwareAdvisor;
import com.github.melrevia.common.mybatis.proxy.MapperResult;
import com.github.melrevia.common.util.RequestUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataMapperAwareAdvisor implements MapperAwareAdvisor {

    private static final Logger logger = LoggerFactory.getLogger(DataMapperAwareAdvisor.class);

    @Override
    public boolean isMatched(Method method, Object[] args) {
        return method.isAnnotationPresent(DataPermission.class);
    }

    @Override
    public void preHandle(Method method, Object[] args) {
        List<DataTypesEnum> dataTypes = getDataAccessService().getDataTypes();
        // ALL, or a call outside an HTTP request, sets no criteria, so the helper leaves the SQL
        // unchanged.
        if (dataTypes.contains(DataTypesEnum.ALL)) {
            return;
        }
        if (RequestUtils.isNotHttpRequest()) {
            return;
        }

        DataPermission dataPermission = method.getAnnotation(DataPermission.class);
        CriteriaData criteriaData = new CriteriaData();
        if (dataTypes.contains(DataTypesEnum.CUSTOMIZED)
                || dataTypes.contains(DataTypesEnum.CORP)
                || dataTypes.contains(DataTypesEnum.DEPT)) {

            // The whole type list is passed, not just the organisation types; an empty or null
            // result throws IllegalArgumentException.
            List<Long> dataIds = getDataAccessService().getDataIds(dataTypes);
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(dataIds), "当前用户没有组织架构查询权限，请联系管理员");
            criteriaData.add(dataPermission.orgCriteria(), dataIds);
        }

        if (dataTypes.contains(DataTypesEnum.OWNER)) {
            Long userId = getDataAccessService().getUserId();
            criteriaData.add(dataPermission.ownerCriteria(), Lists.newArrayList(userId));
        }
        // Example: types [DEPT, OWNER] give two entries, orgCriteria to the fetched ids and
        // ownerCriteria to [userId], which the helper joins with OR. A list with none of these
        // types leaves the map empty and throws IllegalStateException.
        Preconditions.checkState(criteriaData.isNotEmpty(), "当前用户没有数据查询权限，请联系管理员");
        DataAccessHelper.setCriteriaData(criteriaData);
    }

    @Override
    public void postHandle(Method method, Object[] args, MapperResult mapperResult) {
    }

    @Override
    public void afterCompletion(Method method, Object[] args) {
        // Removing the thread-local keeps a later call on the same thread from reusing this
        // request's criteria.
        DataAccessHelper.clearCriteriaData();
    }

    protected abstract DataAccessService getDataAccessService();

}
