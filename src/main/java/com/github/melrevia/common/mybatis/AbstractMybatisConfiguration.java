/*
 * Supplies factory methods for MyBatis setup: a DesEncryptor passed into an
 * EncryptMapperAwareAdvisor, a MapperProxyBeanPostProcessor built from a list of
 * MapperAwareAdvisor, a SqlSessionFactoryBean and a MapperScannerConfigurer. Each method takes its
 * dependencies as parameters and returns a new object, so wiring is left to a subclass. Two empty
 * hooks let a subclass adjust the MyBatis Configuration and the scanner before they are returned.
 */
package com.github.melrevia.common.mybatis;

import com.github.melrevia.common.mybatis.encryption.EncryptMapperAwareAdvisor;
import com.github.melrevia.common.mybatis.encryption.support.DesEncryptor;
import com.github.melrevia.common.mybatis.proxy.MapperAwareAdvisor;
import com.github.melrevia.common.mybatis.proxy.MapperProxyBeanPostProcessor;

import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.core.io.Resource;

public abstract class AbstractMybatisConfiguration {

    protected DesEncryptor desEncryptor() {
        return new DesEncryptor();
    }

    protected EncryptMapperAwareAdvisor encryptMapperAwareAdvisor(DesEncryptor desEncryptor) {
        return new EncryptMapperAwareAdvisor(desEncryptor);
    }

    protected MapperProxyBeanPostProcessor mapperProxyBeanPostProcessor(List<MapperAwareAdvisor> mapperAwareAdvisors) {
        return new MapperProxyBeanPostProcessor(mapperAwareAdvisors);
    }

    protected SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource, Resource... mapperLocations) {
        SqlSessionFactoryBean sqlSessionFactory = new SqlSessionFactoryBean();
        sqlSessionFactory.setDataSource(dataSource);
        sqlSessionFactory.setMapperLocations(mapperLocations);

        // Mybatis configuration setting
        Configuration configuration = new Configuration();
        configuration.setCacheEnabled(true);
        // REUSE makes the MyBatis executor reuse prepared statements for identical SQL within a
        // session.
        configuration.setDefaultExecutorType(ExecutorType.REUSE);
        configuration.setLazyLoadingEnabled(true);
        // Runs after the three defaults above, so an override can change any of them before the
        // configuration is attached to the factory.
        customizeConfiguration(configuration);

        sqlSessionFactory.setConfiguration(configuration);
        return sqlSessionFactory;
    }

    protected void customizeConfiguration(Configuration configuration) {
    }

    protected MapperScannerConfigurer mapperScannerConfigurer(String basePackage) {
        MapperScannerConfigurer mapperScannerConfigurer = new MapperScannerConfigurer();
        mapperScannerConfigurer.setBasePackage(basePackage);
        // Runs after the base package is set, so an override may replace it.
        customizeMapperScannerConfigurer(mapperScannerConfigurer);
        return mapperScannerConfigurer;
    }

    protected void customizeMapperScannerConfigurer(MapperScannerConfigurer mapperScannerConfigurer) {
    }
}
