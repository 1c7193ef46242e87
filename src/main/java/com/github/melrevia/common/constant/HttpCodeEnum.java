/*
 * Pairs each response outcome with a numeric code and a display message, both fixed at
 * construction and read through getters; most codes follow HTTP status numbers, but FAILED uses 0
 * and SESSION_EXPIRED uses -1.
 */
package com.github.melrevia.common.constant;

/**
 * Common http response status code
 */
public enum HttpCodeEnum {

    // request execution successful
    SUCCESS(200, "请求成功"),
    FAILED(0, "请求失败"),
    /**
     * 0 and -1 lie outside the HTTP status range, so these two codes only make sense inside a
     * response body.
     */
    SESSION_EXPIRED(-1, "会话过期"),
    HTTP_LOCKED(423, "用户已被锁定"),

    // request invalid
    BAD_REQUEST(400, "参数错误"),
    UNAUTHORIZED(401, "操作未经授权"),
    FORBIDDEN(403, "无权访问"),
    NOT_FOUND(404, "请求未找到"),
    UNSUPPORTED_MEDIA_TYPE(415, "不支持的请求类型"),

    // internal server exception
    INTERNAL_SERVER_ERROR(500, "服务错误"),
    BAD_GATEWAY(502, "服务未启动"),
    SERVICE_UNAVAILABLE(503, "服务暂时不可用");

    /**
     * There are no setters, so each constant keeps these values for its lifetime.
     */
    private Integer code;
    private String message;

    HttpCodeEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
