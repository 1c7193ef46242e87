/*
 * Abstract base for paged query parameters: the requested page and the rows per page. The NotNull
 * constraints apply only when Bean Validation runs on the object, and zero or negative values
 * still pass them.
 */
package com.github.melrevia.common.entity;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public abstract class Pageable implements Serializable {

    @NotNull(message = "请求页码不能为空")
    private Integer curPage;

    @NotNull(message = "每页显示行数不能为空")
    private Integer linePerPage;

    public Integer getCurPage() {
        return curPage;
    }

    public void setCurPage(Integer curPage) {
        this.curPage = curPage;
    }

    public Integer getLinePerPage() {
        return linePerPage;
    }

    public void setLinePerPage(Integer linePerPage) {
        this.linePerPage = linePerPage;
    }
}
