/*
 * Alpha module configuration: exposes a GreetingService bean and a controller whose ping returns
 * alpha.
 */
package com.github.melrevia.common.module.alpha;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Configuration
public class AlphaModule {

    @Bean
    GreetingService greetingService() {
        // greet("Ann") returns hello Ann from alpha, the text the beta module's greet endpoint is
        // expected to pass through.
        return name -> "hello " + name + " from alpha";
    }

    // registered as a member class of this configuration
    @RestController
    public static class AlphaController {
        @GetMapping("/ping")
        public String ping() {
            return "alpha";
        }
    }
}
