/*
 * Uniform response envelope carrying a code, a message, optional data and optional error text.
 * Both constructors are private, so callers outside the class can only use the static factories.
 * Factories built on an HttpCodeEnum constant copy its code and message, while the custom-code
 * factories start from empty fields and set only what they are given. Every failed overload ends
 * up in the four-argument failed, with null filled in for any missing argument.
 */
package com.github.melrevia.common.entity;

import com.github.melrevia.common.constant.HttpCodeEnum;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 返回实体
 *
 */
public class CommonResponse<T> implements Serializable {
    private static final long serialVersionUID = 3809321961305145343L;
    /**
     * 返回码
     */
    private Integer code;
    /**
     * 返回消息
     */
    private String message;
    /**
     * 返回数据
     */
    private transient T data;
    /**
     * 错误信息
     */
    private String error;

    /**
     * Leaves every field null; the factories that take a custom code and message start from this.
     */
    private CommonResponse() {

    }

    /**
     * Copies code and message from the enum constant; data and error stay null.
     */
    private CommonResponse(HttpCodeEnum httpCodeEnum) {
        this.code = httpCodeEnum.getCode();
        this.message = httpCodeEnum.getMessage();
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    // 以下静态构造方法

    /**
     * 创建一个请求已成功处理的返回数据
     *
     * @return 默认成功的 JSON 消息
     */
    public static <T> CommonResponse<T> success(T data) {
        CommonResponse<T> resultData = new CommonResponse<>(HttpCodeEnum.SUCCESS);
        resultData.setData(data);
        return resultData;
    }

    public static <T> CommonResponse<T> success() {
        // Delegates with null data, so the result has the SUCCESS code and message and no payload.
        return success(null);
    }

    /**
     * A failure with no data, carrying FAILED's code and message.
     */
    public static <T> CommonResponse<T> failed() {
        return failed(null);
    }

    /**
     * 创建一个请求未被处理的返回数据
     *
     * @return 默认失败的 JSON 消息
     */
    public static <T> CommonResponse<T> failed(T data) {
        CommonResponse<T> resultData = new CommonResponse<>(HttpCodeEnum.FAILED);
        resultData.setData(data);
        return resultData;
    }

    public static <T> CommonResponse<T> failed(Integer code, String message) {
        // The cast to T picks the overload that takes data, so the null goes to data and the
        // four-argument form leaves error null.
        return failed(code, message, (T) null);
    }

    public static <T> CommonResponse<T> failed(Integer code, String message, String error) {
        // Passes null data, so apart from code and message only the error string is set.
        return failed(code, message, null, error);
    }

    public static <T> CommonResponse<T> failed(Integer code, String message, T data) {
        return failed(code, message, data, null);
    }

    /**
     * 创建一个请求未被处理的返回数据
     *
     * @param code  状态码
     * @param message 返回消息
     * @param data    返回消息内容
     * @return 自定义的 JSON 消息
     */
    public static <T> CommonResponse<T> failed(Integer code, String message, T data, String error) {
        CommonResponse<T> resultData = new CommonResponse<>();
        resultData.setCode(code);
        resultData.setMessage(message);
        resultData.setData(data);
        resultData.setError(error);
        return resultData;
    }

    /**
     * 服务未能处理请求，服务端出现错误时响应
     *
     * @return HTTP 状态码 500 的 JSON 消息
     */
    public static <T> CommonResponse<T> serverError() {
        return new CommonResponse<>(HttpCodeEnum.INTERNAL_SERVER_ERROR);
    }

    /**
     * 服务未能处理请求，服务端出现错误时响应
     *
     * @return HTTP 状态码自定义的 JSON 消息
     */
    public static <T> CommonResponse<T> serverError(Integer code, String message) {
        // Unlike the no-argument serverError, the caller supplies the code and message; data and
        // error stay null.
        CommonResponse<T> resultData = new CommonResponse<>();
        resultData.setCode(code);
        resultData.setMessage(message);
        return resultData;
    }

    /**
     * 请求不可用时响应
     *
     * @return HTTP 状态码 400 的 JSON 消息
     */
    public static <T> CommonResponse<T> badRequest() {
        return new CommonResponse<>(HttpCodeEnum.BAD_REQUEST);
    }

    /**
     * 请求未被验证时响应
     *
     * @return HTTP 状态码 401 的 JSON 消息
     */
    public static <T> CommonResponse<T> unauthorized() {
        return new CommonResponse<>(HttpCodeEnum.UNAUTHORIZED);
    }

    /**
     * 拒绝访问时响应
     *
     * @return HTTP 状态码 403 的 JSON 消息
     */
    public static <T> CommonResponse<T> accessDenied() {
        return new CommonResponse<>(HttpCodeEnum.FORBIDDEN);
    }

    /**
     * 未认证用户拒绝访问时响应
     *
     * @return 会话过期的 JSON 消息
     */
    public static <T> CommonResponse<T> unauthenticated() {
        return new CommonResponse<>(HttpCodeEnum.SESSION_EXPIRED);
    }

    /**
     * 用户名或密码不存在异常
     *
     * @param <T> 数据类型
     * @return HTTP 状态 400 的 JSON 消息
     */
    public static <T> CommonResponse<T> invalidUsernameOrPassword() {
        // Reuses the BAD_REQUEST code but swaps its message for a fixed text, leaving data and
        // error null.
        CommonResponse<T> resultData = new CommonResponse<>();
        resultData.setCode(HttpCodeEnum.BAD_REQUEST.getCode());
        resultData.setMessage("无效的用户名或密码");
        return resultData;
    }

    /**
     * 用户被锁定，导致无法通过该方法
     *
     * @param <T> 数据类型
     * @return HTTP 状态码 423 的 JSON 消息
     */
    public static <T> CommonResponse<T> lockedUser() {
        return new CommonResponse<>(HttpCodeEnum.HTTP_LOCKED);
    }

    @Override
    public String toString() {
        // Builds JSON-style text by reflection; the transient data field is left out by default.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }
}
