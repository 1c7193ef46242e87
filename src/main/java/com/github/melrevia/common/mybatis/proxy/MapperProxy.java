/*
 * Acts as the JDK proxy handler in front of a mapper object. For each call it picks the advisors
 * whose isMatched accepts the method and arguments, runs their preHandle in list order, invokes
 * the real mapper reflectively, wraps the return value in a MapperResult shared with every
 * postHandle, and returns what that MapperResult holds afterwards. afterCompletion and restoring
 * the thread name run in finally, whether the call succeeded or threw.
 */
package com.github.melrevia.common.mybatis.proxy;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

/**
 * mybatis mapper方法代理类
 *
 */
@SuppressWarnings("unchecked")
public class MapperProxy<T> implements InvocationHandler, Serializable {
    private Class<T> mapperClass;
    private Object mapper;
    private List<MapperAwareAdvisor> mapperAwareAdvisors;

    public MapperProxy(Class<T> mapperClass, Object mapper, List<MapperAwareAdvisor> mapperAwareAdvisors) {
        this.mapperClass = mapperClass;
        this.mapper = mapper;
        this.mapperAwareAdvisors = mapperAwareAdvisors;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String threadName = Thread.currentThread().getName();
        // Appends the call to the current name, e.g. worker-1 becomes
        // worker-1-[UserMapper.findById(..)], so logs written during the call show which mapper
        // method ran.
        Thread.currentThread().setName(generateNewThreadName(method));

        // Matched once up front so the same advisors receive all three callbacks for this call.
        List<MapperAwareAdvisor> awareAdvisors = mapperAwareAdvisors.stream().filter((awareAdvisor) -> awareAdvisor.isMatched(method, args)).collect(Collectors.toList());
        try {
            awareAdvisors.forEach((awareAdvisor) -> awareAdvisor.preHandle(method, args));
            MapperResult mapperResult = new MapperResult(method.invoke(mapper, args));
            awareAdvisors.forEach((awareAdvisor) -> awareAdvisor.postHandle(method, args, mapperResult));
            return mapperResult.get();
        } catch (InvocationTargetException e) {
            // hand on the mapper's own exception, not its reflection wrapper
            throw e.getTargetException();
        } finally {
            awareAdvisors.forEach((awareAdvisor) -> awareAdvisor.afterCompletion(method, args));
            // Without restoring, a reused thread would gain one more suffix on every call, since
            // the new name is built from the current one.
            Thread.currentThread().setName(threadName);
        }
    }

    public Class<T> getMapperClass() {
        return mapperClass;
    }

    /**
     * 生成逻辑线程名
     *
     * @param method
     * @return
     */
    private String generateNewThreadName(Method method) {
        return Thread.currentThread().getName() + "-[" + mapperClass.getSimpleName() + "." + method.getName() + "(..)]";
    }
}
