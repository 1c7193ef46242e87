/*
 * Field callback that fills the @ServiceReference fields of one bean. The bean name is the field
 * type's simple name in lower camel case. If the factory or one of its parents already has a bean
 * of that name, that bean is injected. Otherwise a JDK proxy backed by ServiceInvocationProxy is
 * created, run through the factory's post-processors and registered as a singleton, so later
 * fields of the same type reuse it.
 */
package com.github.melrevia.common.module.support;

import com.github.melrevia.common.module.annotation.ServiceReference;
import com.github.melrevia.common.module.proxy.ServiceInvocationProxy;
import com.google.common.base.CaseFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.ReflectionUtils;

/**
 * {@link ServiceReference} 引用拓展调用 RPC 代理
 */
public class ServiceReferenceFieldCallback implements ReflectionUtils.FieldCallback {
    private static final Logger logger = LoggerFactory.getLogger(ServiceReferenceFieldCallback.class);

    private ConfigurableListableBeanFactory configurableBeanFactory;

    /**
     * The bean being post-processed; one callback is made per bean.
     */
    private Object bean;

    public ServiceReferenceFieldCallback(ConfigurableListableBeanFactory configurableBeanFactory, Object bean) {
        this.configurableBeanFactory = configurableBeanFactory;
        this.bean = bean;
    }

    @Override
    public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
        if (!field.isAnnotationPresent(ServiceReference.class)) {
            return;
        }

        ReflectionUtils.makeAccessible(field);
        Class<?> fieldType = field.getType();
        // For example, a field of type OrderService looks up the bean name "orderService".
        String beanName = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, fieldType.getSimpleName());

        Object beanInstance = getBeanInstance(beanName, fieldType);
        field.set(bean, beanInstance);
    }

    public Object getBeanInstance(String beanName, Class<?> fieldType) {
        if (!configurableBeanFactory.containsBean(beanName)) {
            // Proxy.newProxyInstance accepts only interfaces, so a field typed with a class fails
            // here with IllegalArgumentException.
            Object toRegister = Proxy.newProxyInstance(
                    fieldType.getClassLoader(),
                    new Class[]{fieldType},
                    new ServiceInvocationProxy(fieldType) // RPC代理
            );

            logger.info("Creating new ServiceInvocationProxy bean named '{}'", beanName);
            // initializeBean applies the factory's post-processors to the proxy before it is
            // registered under beanName.
            Object beanInstance = configurableBeanFactory.initializeBean(toRegister, beanName);
            configurableBeanFactory.registerSingleton(beanName, beanInstance);
            return beanInstance;
        }

        logger.info("Bean named '{}' already exists used as current ServiceInvocationProxy reference", beanName);
        // The existing bean is returned whatever its type; if a bean with a matching name has an
        // incompatible type, field.set throws IllegalArgumentException.
        return configurableBeanFactory.getBean(beanName);
    }

}
