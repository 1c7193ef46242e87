/*
 * Swaps mapper beans for JDK proxies that run the shared advisor list around each call. When a
 * MapperFactoryBean passes through, only its mapper interface is recorded in mapperClasses. Any
 * later bean whose class equals a recorded interface, or directly declares it, is returned as a
 * MapperProxy instead. Order matters: a bean processed before its interface was recorded is left
 * unwrapped.
 */
package com.github.melrevia.common.mybatis.proxy;

import com.google.common.base.Preconditions;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * BeanPostProcessor 实现类
 *
 */
public class MapperProxyBeanPostProcessor implements BeanPostProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MapperProxyBeanPostProcessor.class);

    private Set<Class<?>> mapperClasses = new HashSet<>();
    private List<MapperAwareAdvisor> mapperAwareAdvisors;

    public MapperProxyBeanPostProcessor(List<MapperAwareAdvisor> mapperAwareAdvisors) {
        // A null or empty advisor list fails here with IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(mapperAwareAdvisors));
        this.mapperAwareAdvisors = mapperAwareAdvisors;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof MapperFactoryBean) {
            MapperFactoryBean mapperFactoryBean = (MapperFactoryBean) bean;
            Class<?> mapperInterface = mapperFactoryBean.getMapperInterface();
            // A Set, so an interface recorded twice is kept once; the factory bean itself is
            // returned unchanged.
            mapperClasses.add(mapperInterface);

            if (logger.isDebugEnabled()) {
                logger.debug("Found MapperFactoryBean '{}' and MapperInterface '{}'", beanName, mapperInterface);
            }
        } else {
            for (Class<?> mapperClass : mapperClasses) {
                if (bean.getClass().equals(mapperClass)) {
                    return createMapperProxy(bean, mapperClass);
                }

                // getInterfaces lists only interfaces the class itself declares, so a bean
                // reaching the mapper interface through a superclass is not matched.
                for (Class<?> interfaceClass : bean.getClass().getInterfaces()) {
                    if (interfaceClass.equals(mapperClass)) {
                        return createMapperProxy(bean, mapperClass);
                    }
                }
            }
        }

        return bean;
    }

    private Object createMapperProxy(Object bean, Class<?> mapperClass) {
        if (logger.isInfoEnabled()) {
            logger.info("Create MapperProxy with bean '{}' and mapperClass '{}'", bean, mapperClass);
        }

        // The proxy implements only mapperClass, so other interfaces of the bean are not visible
        // through it.
        return Proxy.newProxyInstance(mapperClass.getClassLoader(), new Class[]{mapperClass}, new MapperProxy<>(mapperClass, bean, mapperAwareAdvisors));
    }
}
