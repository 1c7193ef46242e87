/*
 * Boots a web application with the module post-processor and checks over HTTP that each loaded
 * module's controllers are served under the module's name and that one module can call a service
 * of another. It also checks that the application.loaded-modules property limits which modules
 * start, and that listing a module that can't be loaded fails startup with gamma-module.properties
 * named in the cause chain.
 */
package com.github.melrevia.common.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.melrevia.common.module.support.ModuleBeanDefinitionRegistryPostProcessor;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;

@SpringBootTest(classes = ModuleDeploymentTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ModuleDeploymentTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
        @Bean
        static ModuleBeanDefinitionRegistryPostProcessor moduleBeanDefinitionRegistryPostProcessor() {
            return new ModuleBeanDefinitionRegistryPostProcessor();
        }
    }

    @Autowired
    TestRestTemplate restTemplate;

    @Test
    void servesEachModuleUnderItsName() {
        assertEquals("alpha", restTemplate.getForObject("/alpha/ping", String.class));
        assertEquals("beta", restTemplate.getForObject("/beta/ping", String.class));
        // No module serves gamma here, so its path isn't mapped.
        assertEquals(HttpStatus.NOT_FOUND, restTemplate.getForEntity("/gamma/ping", String.class).getStatusCode());
    }

    @Test
    void callsServiceOfAnotherModule() {
        // Beta's controller answers with the output of alpha's GreetingService.
        assertEquals("hello Ann from alpha", restTemplate.getForObject("/beta/greet?name=Ann", String.class));
    }

    @Test
    void loadsOnlyListedModules() {
        // A second, separate application on a random port with only alpha listed;
        // try-with-resources closes it before the next start.
        try (ServletWebServerApplicationContext context = (ServletWebServerApplicationContext) new SpringApplicationBuilder(Application.class)
                .properties("server.port=0", "application.loaded-modules=alpha").run()) {
            String root = "http://127.0.0.1:" + context.getWebServer().getPort();
            TestRestTemplate client = new TestRestTemplate();
            assertEquals("alpha", client.getForObject(root + "/alpha/ping", String.class));
            assertEquals(HttpStatus.NOT_FOUND, client.getForEntity(root + "/beta/ping", String.class).getStatusCode());
        }

        Exception failure = assertThrows(Exception.class, () -> new SpringApplicationBuilder(Application.class)
                .properties("server.port=0", "application.loaded-modules=alpha,gamma").run().close());
        // Any cause in the chain may carry the message, so all are searched; String.valueOf turns
        // a null message into text instead of failing.
        assertTrue(ExceptionUtils.getThrowableList(failure).stream()
                .anyMatch(cause -> String.valueOf(cause.getMessage()).contains("gamma-module.properties")), failure.toString());
    }
}
