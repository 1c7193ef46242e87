package com.github.melrevia.common.mybatis.proxy;

import java.lang.reflect.Method;

/**
 * Mapper接口方法回调接口
 *
 */
public interface MapperAwareAdvisor {
    /**
     * 方法回调匹配接口
     * @return
     */
    boolean isMatched(Method method, Object[] args);

    /**
     * 方法预处理回调接口
     *
     * @param method
     * @param args
     */
    void preHandle(Method method, Object[] args);

    /**
     * 方法后处理回调接口
     *
     * @param method
     * @param args
     * @param mapperResult
     */
    void postHandle(Method method, Object[] args, MapperResult mapperResult);

    /**
     * 方法执行结束回调接口
     *
     * @param method
     * @param args
     */
    void afterCompletion(Method method, Object[] args);
}
