/*
 * Beta module configuration holding only a controller, which answers ping and forwards greet to a
 * GreetingService it doesn't declare itself.
 */
package com.github.melrevia.common.module.beta;

import com.github.melrevia.common.module.alpha.GreetingService;
import com.github.melrevia.common.module.annotation.ServiceReference;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Configuration
public class BetaModule {

    // registered as a member class of this configuration
    @RestController
    public static class BetaController {
        @ServiceReference
        private GreetingService greetingService;

        @GetMapping("/ping")
        public String ping() {
            return "beta";
        }

        @GetMapping("/greet")
        public String greet(@RequestParam("name") String name) {
            return greetingService.greet(name);
        }
    }
}
