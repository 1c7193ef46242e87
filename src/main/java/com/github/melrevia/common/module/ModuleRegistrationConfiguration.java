/*
 * Configuration registered in each module's child context together with the module's own config
 * class. It brings in validation auto-configuration and the post-processor that fills the
 * @ServiceReference fields of that context's beans.
 */
package com.github.melrevia.common.module;

import com.github.melrevia.common.module.support.ServiceReferenceAnnotationBeanPostProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 模块注册配置类
 */
@Configuration
@Import({ValidationAutoConfiguration.class})
public class ModuleRegistrationConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(ModuleRegistrationConfiguration.class);

    // The injected factory belongs to the module context itself, so proxies created for
    // @ServiceReference fields are registered there as singletons.
    @Bean
    public ServiceReferenceAnnotationBeanPostProcessor serviceReferenceAnnotationBeanPostProcessor(ConfigurableListableBeanFactory beanFactory) {
        logger.info("Initializing ServiceReferenceAnnotationBeanPostProcessor with beanFactory '{}'", beanFactory);
        return new ServiceReferenceAnnotationBeanPostProcessor(beanFactory);
    }

}
