package com.github.melrevia.common.mybatis.data.support;

import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PageHelper that adds the data permission criteria of the current thread to the where clause
 * of paged select and count statements.
 *
 */
public class DataAccessHelper extends PageHelper {

    private static final Logger logger = LoggerFactory.getLogger(DataAccessHelper.class);
    /**
     * The OR SQL where condition with multiply CriteriaDataColumns
     */
    private static final String OR_DATA_QUERY_CRITERIA_FMT = "OR %s IN(%s)";
    /**
     * The AND SQL where condition with SqlWhere
     */
    private static final String AND_DATA_QUERY_CRITERIA_FMT = "(%s) AND (%s)";
    /**
     * Shared by all instances. Only the static set and clear methods change it.
     */
    private static final ThreadLocal<CriteriaData> THREAD_CONTEXT = new ThreadLocal<>();

    /**
     * Whether criteria data has been set for the current thread.
     *
     * @return true if getCriteriaData is not null else false
     */
    public boolean isWrapDataQueryCriteria() {
        return Objects.nonNull(getCriteriaData());
    }

    /**
     * The function to get pageSql from Mybatis context.
     *
     * @param ms         the mapped statement
     * @param boundSql   original select sql statement
     * @param parameter  request query parameter
     * @param rowBounds  the key for paging parameter
     * @param pageKey    a cache key for paging query.
     * @return page sql which had been wrapped with dataQueryCriteria
     */
    @Override
    public String getPageSql(MappedStatement ms, BoundSql boundSql, Object parameter, RowBounds rowBounds, CacheKey pageKey) {
        String pageSql = super.getPageSql(ms, boundSql, parameter, rowBounds, pageKey);
        // The criteria is added to the SQL that PageHelper has already paged.
        return wrapSelectSqlWithDataQueryCriteria(pageSql);
    }

    /**
     * The function to get countSql from Mybatis context.
     *
     * @param ms         the mapped statement
     * @param boundSql   original select sql statement
     * @param parameter  request query parameter
     * @param rowBounds  the key for paging parameter
     * @param countKey   a cache key for count query.
     * @return count sql which had been wrapped with dataQueryCriteria
     */
    @Override
    public String getCountSql(MappedStatement ms, BoundSql boundSql, Object parameter, RowBounds rowBounds, CacheKey countKey) {
        String countSql = super.getCountSql(ms, boundSql, parameter, rowBounds, countKey);
        return wrapCountSqlWithDataQueryCriteria(countSql, boundSql);
    }

    /**
     * The criteria columns are matched against the select items of the original select sql,
     * and the resulting criteria is applied to the count sql.
     * If anything fails, the original count sql is returned when no criteria data is set
     * for the current thread, otherwise an exception is thrown.
     *
     * @param countSql  original count sql statement
     * @param boundSql  the query context
     * @return the count sql which had been wrapped with dataQueryCriteria
     */
    private String wrapCountSqlWithDataQueryCriteria(String countSql, BoundSql boundSql) {
        try {
            // The original select sql provides the columns to match the criteria against
            Select select = toSelect(boundSql.getSql());
            // Columns are matched against the original select. The resulting criteria is then put
            // into the count SQL's where clause.
            String queryCriteria = assembleDataQueryCriteria(select);

            // The criteria is applied to the where clause of the count sql
            select = toSelect(countSql);
            return setDataQueryCriteria(select, queryCriteria);
        } catch (Exception e) {
            logger.error("Wrap countSql with data query criteria thrown exception", e);
            // Falling back is allowed only when there is no criteria. Otherwise returning the
            // plain SQL would drop the restriction.
            if (isWrapDataQueryCriteria()) {
                throw new IllegalStateException("Wrap countSql with data query criteria failed", e);
            }
            return countSql;
        }
    }

    /**
     * The criteria columns are matched against the select items of the given select sql,
     * and the resulting criteria is applied to its where clause.
     * If anything fails, the original select sql is returned when no criteria data is set
     * for the current thread, otherwise an exception is thrown.
     *
     * @param selectSql original select sql statement
     * @return  the select sql which had been wrapped with dataQueryCriteria
     */
    public String wrapSelectSqlWithDataQueryCriteria(String selectSql) {
        try {
            Select select = toSelect(selectSql);
            String queryCriteria = assembleDataQueryCriteria(select);
            return setDataQueryCriteria(select, queryCriteria);
        } catch (Exception e) {
            logger.error("Wrap selectSql with data query criteria thrown exception", e);
            if (isWrapDataQueryCriteria()) {
                throw new IllegalStateException("Wrap selectSql with data query criteria failed", e);
            }
            return selectSql;
        }
    }


    public static void setCriteriaData(CriteriaData criteriaData) {
        THREAD_CONTEXT.set(criteriaData);
    }

    public static CriteriaData getCriteriaData() {
        return THREAD_CONTEXT.get();
    }

    public static void clearCriteriaData() {
        THREAD_CONTEXT.remove();
    }

    private Select toSelect(String sql) throws JSQLParserException {
        CCJSqlParserManager parserManager = new CCJSqlParserManager();
        // A statement that is not a SELECT fails this cast. The wrap methods catch that failure.
        return (Select) parserManager.parse(new StringReader(sql));
    }

    private String assembleDataQueryCriteria(Select select) {
        // Only a plain select body is handled. Other bodies fail the cast and go to the wrap
        // methods' fallback or exception.
        PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
        List<SelectItem> selectItems = plainSelect.getSelectItems();
        if (CollectionUtils.isEmpty(selectItems)) {
            // An empty criteria string makes setDataQueryCriteria return the SQL unchanged.
            return "";
        }
        CriteriaData criteriaData = getCriteriaData();
        if (Objects.isNull(criteriaData)) {
            return "";
        }

        StringBuilder sqlWhere = new StringBuilder();
        Map<String, List<Long>> criteriaColumnAndDataIds = criteriaData.get();
        // Each selected expression whose last part names a criteria column adds "OR expr IN(ids)".
        // For example, items t.owner_id and o.organisation_id with {owner_id:[7],
        // organisation_id:[1,2]} give " t.owner_id IN(7)OR o.organisation_id IN(1,2)" once the
        // leading OR is removed.
        selectItems.stream()
                .filter(selectItem -> selectItem.getClass().isAssignableFrom(SelectExpressionItem.class))
                .map(selectItem -> ((SelectExpressionItem) selectItem))
                .forEach(selectExpressionItem ->  appendSqlWhere(sqlWhere, criteriaColumnAndDataIds, selectExpressionItem));

        // Restricted columns must appear in the select list. Criteria that match no selected
        // column fail here instead of leaving the query unfiltered.
        Preconditions.checkState(StringUtils.isNotBlank(sqlWhere), "查询语句 '"
                + select.toString()
                + "' 未匹配到用于数据查询权限的列字段："
                + criteriaData.get().keySet());
        // remove the leading 'OR'
        return sqlWhere.toString().replaceFirst("OR", "");
    }

    private void appendSqlWhere(StringBuilder sqlWhere, Map<String, List<Long>> criteriaColumnAndDataIds, SelectExpressionItem selectItem) {
        if (Objects.isNull(selectItem) || Objects.isNull(selectItem.getExpression())) {
            return;
        }
        // Matching uses the expression text, not its alias.
        String columnExpression = selectItem.getExpression().toString();

        criteriaColumnAndDataIds.forEach((criteriaColumn, dataIds) -> {
            if (isMatchDataQueryCriteriaColumn(columnExpression, criteriaColumn)) {
                // The ids are Longs, so they go into the SQL as plain numbers.
                String values = dataIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                sqlWhere.append(String.format(OR_DATA_QUERY_CRITERIA_FMT, columnExpression, values));
            }
        });
    }

    private String setDataQueryCriteria(Select select, String queryCriteria) throws JSQLParserException {
        if (StringUtils.isBlank(queryCriteria)) {
            return select.toString();
        }
        PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
        Expression selectWhere = plainSelect.getWhere();
        Expression whereExpression;
        if (Objects.nonNull(selectWhere)) {
            // The original where is kept and ANDed as "(criteria) AND (where)". An OR inside it
            // therefore cannot widen the result beyond the criteria.
            whereExpression = CCJSqlParserUtil.parseCondExpression(
                    String.format(AND_DATA_QUERY_CRITERIA_FMT, queryCriteria, selectWhere.toString()));
        } else {
            whereExpression = CCJSqlParserUtil.parseCondExpression(queryCriteria);
        }
        plainSelect.setWhere(whereExpression);

        return select.toString();
    }

    /**
     * Only the last dot-separated part is compared, with quotes and backticks removed and case
     * ignored. "`t`.`Owner_ID`" matches owner_id, but "max(t.owner_id)" ends in "owner_id)" and
     * does not match.
     */
    private boolean isMatchDataQueryCriteriaColumn(String columnExpression, String criteriaColumn) {
        if (StringUtils.isBlank(columnExpression)) {
            return false;
        }
        String[] tokens = columnExpression.replaceAll("'", "")
                .replaceAll("`", "")
                .split("\\.");
        return StringUtils.equalsIgnoreCase(tokens[tokens.length - 1], criteriaColumn);
    }
}
