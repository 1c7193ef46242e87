/*
 * Checks the response and paging types: CommonResponse factories fill code, message, error and
 * data and serialize to JSON with code and data fields, PageResult's builder maps list elements
 * into a new type, and Pageable's bean validation demands both page fields.
 */
package com.github.melrevia.common.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.melrevia.common.constant.HttpCodeEnum;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class EnvelopeTest {

    /**
     * Declares no fields, so every violation reported for it comes from Pageable.
     */
    static class Query extends Pageable {
    }

    @Test
    void responsesCarryCodesAndData() throws Exception {
        CommonResponse<String> success = CommonResponse.success("done");
        assertEquals(HttpCodeEnum.SUCCESS.getCode(), success.getCode());
        assertEquals(HttpCodeEnum.SUCCESS.getMessage(), success.getMessage());
        assertEquals(HttpCodeEnum.FORBIDDEN.getCode(), CommonResponse.accessDenied().getCode());
        // The third argument lands in error, while code is taken from the first.
        CommonResponse<Object> failed = CommonResponse.failed(409, "conflict", "duplicate");
        assertEquals(409, failed.getCode());
        assertEquals("duplicate", failed.getError());

        // Round-trips through JSON text so field names are checked; the success code comes out as
        // 200.
        JsonNode body = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(success));
        assertEquals(200, body.get("code").asInt());
        assertEquals("done", body.get("data").asText());
    }

    @Test
    void pageResultsBuildAndMap() {
        // The builder is typed by the source element Integer; build applies the mapper to each,
        // turning 1 and 2 into #1 and #2, and copies the page numbers unchanged.
        PageResult<String> page = PageResult.PageResultBuilder.<Integer>newBuilder()
                .setCurPage(2).setTotalPage(3).setTotalLine(25L).setList(Arrays.asList(1, 2))
                .build(i -> "#" + i);
        assertEquals(Arrays.asList("#1", "#2"), page.getList());
        assertEquals(2, page.getCurPage());
        assertEquals(25L, page.getTotalLine());

        PageResult<Object> empty = PageResult.empty();
        assertEquals(0L, empty.getTotalLine());
        assertTrue(empty.getList().isEmpty());
    }

    @Test
    void pageableRequiresPageAndLines() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        Set<String> messages = validator.validate(new Query()).stream()
                .map(ConstraintViolation::getMessage).collect(Collectors.toSet());
        // An empty Query yields exactly the two not-null messages, one per missing field, compared
        // as a set so their order doesn't matter.
        assertEquals(Set.of("请求页码不能为空", "每页显示行数不能为空"), messages);

        Query query = new Query();
        query.setCurPage(1);
        query.setLinePerPage(10);
        assertTrue(validator.validate(query).isEmpty());
    }
}
