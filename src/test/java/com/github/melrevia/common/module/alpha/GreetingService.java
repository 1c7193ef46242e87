/*
 * Service contract that one test module provides and another calls.
 */
package com.github.melrevia.common.module.alpha;

public interface GreetingService {
    String greet(String name);
}
