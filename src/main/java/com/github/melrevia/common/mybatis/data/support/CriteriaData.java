package com.github.melrevia.common.mybatis.data.support;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The data query criteria of per request
 *
 */
public class CriteriaData implements Serializable {

    private static final long serialVersionUID = 302614956320689366L;

    /**
     * Maps a criteria column, as defined in the DataPermission annotation, to the data ids
     * the query is restricted to.
     */
    private Map<String, List<Long>> criteriaColumnAndDataIds = Maps.newHashMap();

    public Map<String, List<Long>> get() {
        return criteriaColumnAndDataIds;
    }

    /**
     * One id list per column. Adding the same column again replaces the earlier list, and the list
     * is stored as passed.
     */
    public void add(String criteriaColumn, List<Long> dataIds) {
        criteriaColumnAndDataIds.put(criteriaColumn, dataIds);
    }

    public boolean isNotEmpty() {
        return !criteriaColumnAndDataIds.isEmpty();
    }
}
