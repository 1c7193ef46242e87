/*
 * Runs MyBatis mappers over an embedded H2 database with the mapper proxy and its two advisors.
 * One advisor DES-encrypts marked fields and parameters on the way in and decrypts results; the
 * other restricts paged queries made during an HTTP request to the rows the current user may see.
 * A stub data access service reports user 7, and the static dataTypes field lets each test switch
 * the permission kind between calls. All tests share the database, so row counts are read from the
 * table rather than assumed.
 */
package com.github.melrevia.common.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.melrevia.common.algorithm.encryption.Des;
import com.github.melrevia.common.mybatis.data.DataMapperAwareAdvisor;
import com.github.melrevia.common.mybatis.data.support.DataAccessHelper;
import com.github.melrevia.common.mybatis.data.support.DataAccessService;
import com.github.melrevia.common.mybatis.data.support.DataTypesEnum;
import com.github.melrevia.common.mybatis.encryption.EncryptMapperAwareAdvisor;
import com.github.melrevia.common.mybatis.encryption.support.DesEncryptor;
import com.github.melrevia.common.mybatis.proxy.MapperAwareAdvisor;
import com.github.melrevia.common.mybatis.proxy.MapperProxyBeanPostProcessor;
import com.github.melrevia.common.mybatis.sample.Customer;
import com.github.melrevia.common.mybatis.sample.CustomerMapper;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInterceptor;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringJUnitConfig(MapperProxyTest.MybatisConfiguration.class)
@TestPropertySource(properties = "mybatis.encrypt.secret-key.default=" + MapperProxyTest.KEY)
class MapperProxyTest {

    static final String KEY = "k3y-0f-8";

    /**
     * Read by the stub service on every call; reset after each test.
     */
    static List<DataTypesEnum> dataTypes = Collections.singletonList(DataTypesEnum.OWNER);

    @org.springframework.context.annotation.Configuration
    static class MybatisConfiguration extends AbstractMybatisConfiguration {

        @Bean
        DataSource dataSource() {
            return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).addScript("customer-schema.sql").build();
        }

        @Bean
        SqlSessionFactoryBean sessionFactory(DataSource dataSource) {
            return sqlSessionFactory(dataSource);
        }

        @Override
        protected void customizeConfiguration(Configuration configuration) {
            // Lets snake_case columns fill camelCase fields.
            configuration.setMapUnderscoreToCamelCase(true);
            PageInterceptor pageInterceptor = new PageInterceptor();
            Properties properties = new Properties();
            // PageHelper's interceptor takes DataAccessHelper as its dialect, so paged SQL goes
            // through DataAccessHelper.
            properties.setProperty("dialect", DataAccessHelper.class.getName());
            pageInterceptor.setProperties(properties);
            configuration.addInterceptor(pageInterceptor);
        }

        @Bean
        MapperScannerConfigurer mapperScanner() {
            return mapperScannerConfigurer(CustomerMapper.class.getPackage().getName());
        }

        @Bean
        DesEncryptor encryptor() {
            return desEncryptor();
        }

        @Bean
        EncryptMapperAwareAdvisor encryptAdvisor(DesEncryptor encryptor) {
            return encryptMapperAwareAdvisor(encryptor);
        }

        @Bean
        DataMapperAwareAdvisor dataAdvisor() {
            DataAccessService dataAccessService = new DataAccessService() {
                @Override
                public Long getUserId() {
                    // Rows with ownerId 7 count as the caller's own.
                    return 7L;
                }

                @Override
                public List<DataTypesEnum> getDataTypes() {
                    return dataTypes;
                }

                @Override
                public List<Long> getDataIds(List<DataTypesEnum> types) {
                    return Collections.emptyList();
                }
            };
            return new DataMapperAwareAdvisor() {
                @Override
                protected DataAccessService getDataAccessService() {
                    return dataAccessService;
                }
            };
        }

        /**
         * Spring injects every MapperAwareAdvisor bean, here the encrypt and data advisors.
         */
        @Bean
        MapperProxyBeanPostProcessor mapperProxy(List<MapperAwareAdvisor> advisors) {
            return mapperProxyBeanPostProcessor(advisors);
        }
    }

    @Autowired
    CustomerMapper mapper;

    @AfterEach
    void reset() {
        // Clears the mock request so later tests start outside an HTTP request.
        RequestContextHolder.resetRequestAttributes();
        dataTypes = Collections.singletonList(DataTypesEnum.OWNER);
    }

    @Test
    void encryptsFieldsAndParameters() {
        Customer customer = new Customer("Tom", 1L);
        mapper.insert(customer);
        // The caller's object keeps the plaintext after insert; only the stored column is
        // ciphertext, equal to a fresh Des.encrypt of the same text, so findByName can match by
        // encrypting its argument.
        assertEquals("Tom", customer.name);
        assertEquals(Des.encrypt("Tom", KEY), mapper.selectStoredName(customer.id));

        List<Customer> found = mapper.findByName("Tom");
        assertEquals(1, found.size());
        assertEquals("Tom", found.get(0).name);
        assertEquals(customer.id, found.get(0).id);

        Customer marked = new Customer("<b>Ann</b><script>alert(1)</script>", 1L);
        mapper.insert(marked);
        assertEquals("<b>Ann</b><script>alert(1)</script>", marked.name);
        // Markup and script are stripped before encryption, so Ann is what gets stored, while the
        // caller's object still holds the original text.
        assertEquals(Des.encrypt("Ann", KEY), mapper.selectStoredName(marked.id));

        Customer nameless = new Customer(null, 1L);
        mapper.insert(nameless);
        // A null name is stored and read back as null.
        assertNull(mapper.findById(nameless.id).name);
    }

    @Test
    void keepsStoredPlaintextAndUndeclaredStringParametersAsTheyAre() {
        // The undeclared String parameter is stored as given, in a row with ownerId 2; reading it
        // back returns it unchanged rather than failing to decrypt it.
        mapper.insertStoredName("13812345678");
        List<Customer> stored = mapper.findAll().stream().filter(customer -> customer.ownerId == 2L).collect(Collectors.toList());
        assertEquals(1, stored.size());
        assertEquals("13812345678", stored.get(0).name);
    }

    @Test
    void restrictsPagedQueriesToPermittedRows() {
        mapper.insert(new Customer("Mine", 7L));
        mapper.insert(new Customer("Also mine", 7L));
        mapper.insert(new Customer("Theirs", 8L));
        List<Customer> all = mapper.findAll();
        // Counts come from the unrestricted result, which also holds rows left by other tests.
        long mine = all.stream().filter(customer -> customer.ownerId == 7L).count();

        // A bound request makes the call count as an HTTP request, which is when restriction
        // applies.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        PageHelper.startPage(1, 100);
        List<Customer> page = mapper.findAll();
        assertEquals(Collections.singleton(7L), page.stream().map(customer -> customer.ownerId).collect(Collectors.toSet()));
        assertEquals(mine, page.size());
        // Both the page and its count total hold only owner 7's rows, so the restriction reaches
        // the count query too.
        assertEquals(mine, ((Page<?>) page).getTotal());
        assertTrue(page.stream().anyMatch(customer -> "Also mine".equals(customer.name)));
        // Criteria data set up for the query is cleared once it returns.
        assertNull(DataAccessHelper.getCriteriaData());

        dataTypes = Collections.singletonList(DataTypesEnum.ALL);
        PageHelper.startPage(1, 100);
        assertEquals(all.size(), ((Page<?>) mapper.findAll()).getTotal());

        dataTypes = Collections.singletonList(DataTypesEnum.DEPT);
        // DEPT is refused with an IllegalArgumentException that reaches the caller as is.
        IllegalArgumentException denied = assertThrows(IllegalArgumentException.class, () -> mapper.findAll());
        assertEquals("当前用户没有组织架构查询权限，请联系管理员", denied.getMessage());

        RequestContextHolder.resetRequestAttributes();
        PageHelper.startPage(1, 100);
        // With the request gone the query runs unrestricted even though dataTypes is still DEPT,
        // so outside HTTP requests no permission check runs.
        assertEquals(all.size(), ((Page<?>) mapper.findAll()).getTotal());
    }

    @Test
    void refusesToRunUnrestrictedWhenCriteriaColumnIsMissing() {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        PageHelper.startPage(1, 10);
        // A query lacking the column to restrict on fails with an IllegalStateException somewhere
        // in the DataAccessException chain instead of returning every row; the criteria data is
        // still cleared afterwards.
        Exception failure = assertThrows(DataAccessException.class, () -> mapper.findAllWithoutOwner());
        assertTrue(ExceptionUtils.getThrowableList(failure).stream().anyMatch(IllegalStateException.class::isInstance),
                ExceptionUtils.getStackTrace(failure));
        assertNull(DataAccessHelper.getCriteriaData());
    }
}
