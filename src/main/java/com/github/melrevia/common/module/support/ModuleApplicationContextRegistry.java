/*
 * Static registry of module contexts keyed by display name, which the registry post-processor sets
 * to the module name. register keeps the first context under a name through putIfAbsent. getBean
 * searches all contexts and returns the first matching bean that is not itself a @ServiceReference
 * proxy, so the map's iteration order decides which module wins when several provide the type.
 */
package com.github.melrevia.common.module.support;

import com.github.melrevia.common.module.proxy.ServiceInvocationProxy;
import com.google.common.collect.Maps;

import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Module ApplicationContext 加载注册表
 */
public final class ModuleApplicationContextRegistry {

    private static ConcurrentMap<String, AnnotationConfigWebApplicationContext>
            moduleApplicationContextHolder = Maps.newConcurrentMap();

    static void register(AnnotationConfigWebApplicationContext moduleApplicationContext) {
        moduleApplicationContextHolder.putIfAbsent(moduleApplicationContext.getDisplayName(), moduleApplicationContext);
    }

    public static Stream<AnnotationConfigWebApplicationContext> getModuleApplicationContexts() {
        return moduleApplicationContextHolder.values().stream();
    }

    public static <T> Optional<T> getBean(Class<T> clazz) {
        // The inner getBean returns null for a context without the type; the null filter is needed
        // because findFirst throws NullPointerException when the element it selects is null.
        return getModuleApplicationContexts()
                .map(moduleApplicationContext -> getBean(moduleApplicationContext, clazz))
                .filter(Objects::nonNull)
                // The @ServiceReference proxy of a module that uses the type is no provider of it:
                // returning it would let the proxy call itself.
                .filter(bean -> !isServiceInvocationProxy(bean))
                .findFirst();
    }

    private static boolean isServiceInvocationProxy(Object bean) {
        return Proxy.isProxyClass(bean.getClass()) && Proxy.getInvocationHandler(bean) instanceof ServiceInvocationProxy;
    }

    private static <T> T getBean(AnnotationConfigWebApplicationContext moduleApplicationContext, Class<T> clazz) {
        // getBeanNamesForType looks only at beans defined in this context, not in its parent, and
        // it includes subtypes; when several beans match, the first name is used.
        String[] beanNames = moduleApplicationContext.getBeanNamesForType(clazz);
        if (ArrayUtils.isEmpty(beanNames)) {
            return null;
        }
        return moduleApplicationContext.getBean(beanNames[0], clazz);
    }


}
