/*
 * Invocation handler behind @ServiceReference proxies. On the first call it finds a bean of the
 * interface type in the module contexts, caches it in target, and forwards each call to it by
 * reflection.
 */
package com.github.melrevia.common.module.proxy;

import com.github.melrevia.common.module.support.ModuleApplicationContextRegistry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 服务调用 RPC 代理类
 */
public class ServiceInvocationProxy implements InvocationHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServiceInvocationProxy.class);

    private Class<?> interfaceClass;

    private Object target;

    public ServiceInvocationProxy(Class<?> interfaceClass) {
        this.interfaceClass = interfaceClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (logger.isDebugEnabled()) {
            // The interface, not the proxy: formatting the proxy would call its toString, and so
            // this method, again.
            logger.debug("Invocation Method '{}' and Args '{}' on Proxy of '{}'", method, args, interfaceClass);
        }

        // The lookup waits for the first call because modules enter the registry only after their
        // contexts refresh, which is after fields are injected. While no module provides the type,
        // each call throws NoSuchBeanDefinitionException and target stays null, so a later call
        // tries again.
        if (Objects.isNull(target)) {
            Optional<?> optionalService = ModuleApplicationContextRegistry.getBean(interfaceClass);
            target = optionalService.orElseThrow(() -> new NoSuchBeanDefinitionException(
                    "Cannot get BeanDefinition of type '" + interfaceClass + "' from ModuleApplicationContext"
            ));
        }

        try {
            // Object methods such as toString, equals and hashCode also reach this point and are
            // forwarded to the target.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // hand on the target's own exception, not its reflection wrapper
            throw e.getTargetException();
        }
    }

}
