/*
 * A page of query results holding the current page, total page count, total record count and the
 * rows. It also has a fluent builder that can map the row type while copying the paging numbers
 * unchanged. Neither the constructors nor the builder check that the numbers agree with each other
 * or with the list.
 */
package com.github.melrevia.common.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class PageResult<T> implements Serializable {

    private static final long serialVersionUID = -8986477821050307461L;
    /**
     * 总页数
     */
    private Integer totalPage;

    /**
     * 总记录数
     */
    private Long totalLine;

    /**
     * 当前页
     */
    private Integer curPage;

    /**
     * 查询结果
     */
    private List<T> list;

    /**
     * Stores the list reference as given, so later changes to the caller's list show through.
     */
    public PageResult(Integer curPage, Integer totalPage, Long totalLine, List<T> list) {
        this.curPage = curPage;
        this.totalPage = totalPage;
        this.totalLine = totalLine;
        this.list = list;
    }

    public PageResult() {
    }

    public Integer getCurPage() {
        return curPage;
    }

    public void setCurPage(Integer curPage) {
        this.curPage = curPage;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(Integer totalPage) {
        this.totalPage = totalPage;
    }

    public Long getTotalLine() {
        return totalLine;
    }

    public void setTotalLine(Long totalLine) {
        this.totalLine = totalLine;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        // Builds JSON-style text by reflection, including the list.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }

    public static <E> PageResult<E> empty() {
        // Returns page 1 of 0 pages with 0 records. The list is Collections.emptyList, so adding
        // rows to it throws UnsupportedOperationException.
        return new PageResult<>(1, 0, 0L, Collections.emptyList());
    }

    /**
     * Each setter changes one field independently, and build and build(mapper) can be called
     * repeatedly, each time using the latest values.
     */
    public static final class PageResultBuilder<T> {
        private Integer totalPage;
        private Long totalLine;
        private Integer curPage;
        private List<T> list;

        private PageResultBuilder() {
        }

        public static <T> PageResultBuilder<T> newBuilder() {
            return new PageResultBuilder<T>();
        }

        public PageResultBuilder<T> setCurPage(Integer curPage) {
            this.curPage = curPage;
            return this;
        }

        public PageResultBuilder<T> setTotalPage(Integer totalPage) {
            this.totalPage = totalPage;
            return this;
        }

        public PageResultBuilder<T> setTotalLine(Long totalLine) {
            this.totalLine = totalLine;
            return this;
        }

        public PageResultBuilder<T> setList(List<T> list) {
            this.list = list;
            return this;
        }

        public PageResult<T> build() {
            // A list left unset stays null here, unlike in build(mapper).
            return new PageResult<>(curPage, totalPage, totalLine, list);
        }

        public <R> PageResult<R> build(Function<T, R> mapper) {
            PageResult<R> pageResult = new PageResult<>();
            pageResult.setCurPage(curPage);
            pageResult.setTotalPage(totalPage);
            pageResult.setTotalLine(totalLine);
            // A null list becomes an empty one. For example, rows [1, 2] with String::valueOf give
            // ["1", "2"].
            pageResult.setList(CollectionUtils.emptyIfNull(list).stream().map(mapper).collect(Collectors.toList()));

            return pageResult;
        }
    }
}
