/*
 * Turns module properties files on the classpath into separate Spring MVC servlets, each with its
 * own child context. During bean-definition registration it picks the files, reads module.name and
 * module.configClass, and registers one ServletRegistrationBean definition per file. The context
 * is built only when Spring instantiates that bean: the supplier creates a child of the main
 * context, refreshes it, adds it to ModuleApplicationContextRegistry and wraps it in a
 * DispatcherServlet. setApplicationContext must run before postProcessBeanDefinitionRegistry,
 * which reads the environment through the stored context.
 */
package com.github.melrevia.common.module.support;

import com.github.melrevia.common.module.ModuleRegistrationConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * SpringBoot 项目动态部署多个 WEB 子项目模块核心处理器
 */
public class ModuleBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor,
        ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(ModuleBeanDefinitionRegistryPostProcessor.class);

    private static final String SCAN_PATH = "classpath%s:/META-INF/%s-module.properties";
    private static final String PROPERTY_MODULE_NAME = "module.name";
    private static final String PROPERTY_MODULE_CONFIG_CLASS = "module.configClass";
    private static final String PROPERTY_MODULE_URL_MAPPINGS = "module.urlMappings";

    /**
     * Comma-separated list in the main environment; each entry is the file prefix before
     * -module.properties, not the module.name value inside the file.
     */
    private static final String PROPERTY_LOADED_MODULES = "application.loaded-modules";
    /**
     * Key added to each loaded Properties so that error messages can name the source file.
     */
    private static final String MODULE_FILENAME = "module.filename";

    private ApplicationContext applicationContext;


    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        String value = applicationContext.getEnvironment()
                .getProperty(PROPERTY_LOADED_MODULES);
        // A blank or missing property leaves the set empty, which means all modules are scanned;
        // the set also drops duplicate entries.
        Set<String> modules = Sets.newHashSet();
        if (StringUtils.isNotBlank(value)) {
            modules = Sets.newHashSet(StringUtils.split(value, ","));
        }

        Stream.of(scanResources(modules))
                .forEach(properties -> {
                    String moduleName = getName(properties);
                    // Class.forName runs here, at definition time, so a missing config class stops
                    // startup before any module context is built.
                    Class<?> configClass = getConfigClass(properties);

                    // The supplier defers building the module context until the bean is created.
                    // The bean name is module.name plus "ServletRegistration", so two files with
                    // the same module.name map to one bean name.
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder
                            .genericBeanDefinition(ServletRegistrationBean.class,
                                    () -> initServletRegistrationBean(moduleName, configClass));
                    registry.registerBeanDefinition(moduleName + "ServletRegistration", builder.getBeanDefinition());
                });
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        // do nothing
    }


    /** ====================   Properties   ==================== **/

    private Properties[] scanResources(Set<String> modules) {
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Resource[] resources;
        // With the wildcard, finding no files simply yields no modules. For named modules,
        // getResource returns a handle even when the file is absent, and toProperties then fails
        // with "Load file ... failed".
        if (CollectionUtils.isEmpty(modules)) {
            try {
                resources = resolver.getResources(String.format(SCAN_PATH, "*", "*"));
            } catch (IOException e) {
                throw new RuntimeException("Resolve module properties file failed", e);
            }
        } else {
            resources = modules.stream()
                    .map(s -> resolver.getResource(String.format(SCAN_PATH, "", s)))
                    .toArray(Resource[]::new);
        }

        return Stream.of(resources)
                .map(this::toProperties)
                .toArray(Properties[]::new);
    }

    private Properties toProperties(Resource resource) {
        try {
            Properties properties = PropertiesLoaderUtils.loadProperties(resource);
            properties.put(MODULE_FILENAME, resource.getFilename());

            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Load file '" + resource.getFilename() + "' failed", e);
        }
    }

    private String getName(Properties properties) {
        String name = properties.getProperty(PROPERTY_MODULE_NAME);
        // A blank or missing name throws IllegalArgumentException naming the file.
        Preconditions.checkArgument(StringUtils.isNotBlank(name),
                "Property '" + PROPERTY_MODULE_NAME + "' value not found in [" + properties.get(MODULE_FILENAME) + "]");

        return name;
    }

    private Class<?> getConfigClass(Properties properties) {
        String configClass = properties.getProperty(PROPERTY_MODULE_CONFIG_CLASS);
        Preconditions.checkArgument(StringUtils.isNotBlank(configClass),
                "Property '" + PROPERTY_MODULE_CONFIG_CLASS + "' value not found in [" + properties.get(MODULE_FILENAME) + "]");

        try {
            return Class.forName(configClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }


    /** ====================   Module Initializing   ==================== **/

    private ServletRegistrationBean initServletRegistrationBean(String moduleName, Class<?> configClass) {
        // init module application context
        AnnotationConfigWebApplicationContext moduleContext = new AnnotationConfigWebApplicationContext();
        // The parent lets module beans resolve beans of the main context. setParent also merges
        // the parent's environment into the module's, which is where module.urlMappings is read
        // below.
        moduleContext.setParent(applicationContext);
        moduleContext.setDisplayName(moduleName);
        // Both classes are registered before refresh; refresh creates the module's beans and fills
        // their @ServiceReference fields.
        moduleContext.register(ModuleRegistrationConfiguration.class, configClass);
        // The context is added to the registry only after refresh, so the registry holds only
        // refreshed contexts, and the proxies look up their targets lazily.
        moduleContext.refresh();

        // register ApplicationContext
        ModuleApplicationContextRegistry.register(moduleContext);

        // log info
        logger.info("Module '{}' WebApplicationContext initialization completed", moduleContext.getDisplayName());

        // create DispatcherServlet
        DispatcherServlet dispatcherServlet = new DispatcherServlet();

        // With detection off, the servlet does not gather every HandlerMapping bean from its
        // context and the ancestors, so the main application's mappings are not pulled into the
        // module servlet.
        dispatcherServlet.setDetectAllHandlerMappings(false);
        dispatcherServlet.setApplicationContext(moduleContext);

        // create ServletRegistrationBean
        String urlMappings = moduleContext.getEnvironment()
                .getProperty(PROPERTY_MODULE_URL_MAPPINGS);

        if (StringUtils.isBlank(urlMappings)){
            // default urlMappings
            urlMappings = "/" + moduleName + "/*";
        }

        ServletRegistrationBean servletRegistrationBean = new ServletRegistrationBean(dispatcherServlet, true,
                new String[]{urlMappings});
        servletRegistrationBean.setName(moduleName);
        // Load-on-startup 1 makes the container initialize the servlet at startup rather than on
        // the first request.
        servletRegistrationBean.setLoadOnStartup(1);

        ObjectProvider<MultipartConfigElement> multipartConfig = applicationContext.getBeanProvider(MultipartConfigElement.class);
        // If the main context defines a MultipartConfigElement bean, its multipart settings also
        // apply to the module servlet.
        multipartConfig.ifAvailable(servletRegistrationBean::setMultipartConfig);

        logger.info("Module ServletRegistrationBean: '{}' initialization completed", servletRegistrationBean);
        return servletRegistrationBean;
    }


    /** ====================   Spring Bean Lifecycle   ==================== **/

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Kept for reading the environment and for use as the parent of every module context.
        this.applicationContext = applicationContext;
    }

}
