/*
 * Bean post-processor that walks each bean's fields, including inherited ones, before its init
 * callbacks and lets ServiceReferenceFieldCallback fill those marked @ServiceReference. Because
 * this runs before initialization, init methods can already use the injected references; the
 * after-initialization hook returns beans unchanged.
 */
package com.github.melrevia.common.module.support;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.ReflectionUtils;

/**
 * 引用 Reference 注解处理器
 */
public class ServiceReferenceAnnotationBeanPostProcessor implements BeanPostProcessor {

    private ConfigurableListableBeanFactory configurableBeanFactory;

    public ServiceReferenceAnnotationBeanPostProcessor(ConfigurableListableBeanFactory beanFactory) {
        this.configurableBeanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        scanServiceReferenceAnnotation(bean, beanName);
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    /** ====================   ServiceReference Methods   ==================== **/

    protected void scanServiceReferenceAnnotation(Object bean, String beanName) {
        configureFieldInjection(bean);
    }

    private void configureFieldInjection(Object bean) {
        Class<?> managedBeanClass = bean.getClass();
        // A new callback is made for each bean because it holds the bean whose fields it sets; the
        // factory is passed on so that created proxies can be registered.
        ReflectionUtils.FieldCallback fieldCallback = new ServiceReferenceFieldCallback(configurableBeanFactory, bean);
        ReflectionUtils.doWithFields(managedBeanClass, fieldCallback);
    }

}
