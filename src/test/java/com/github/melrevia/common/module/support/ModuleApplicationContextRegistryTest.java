/*
 * Checks the proxies that ServiceReferenceFieldCallback hands out: a reference made before any
 * module is registered still resolves at call time to the module that has the bean, and an
 * exception thrown by the provider reaches the caller unchanged.
 */
package com.github.melrevia.common.module.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

class ModuleApplicationContextRegistryTest {

    @Test
    @SuppressWarnings("unchecked")
    void referenceReachesTheProvidingModuleWhenItsOwnModuleIsLookedUpFirst() {
        // "caller" comes before "callee" in the registry's iteration order
        AnnotationConfigWebApplicationContext caller = module("caller");
        // Made while no module is registered and before callee holds any bean, so the lookup can't
        // happen here.
        Supplier<String> reference = (Supplier<String>) new ServiceReferenceFieldCallback(caller.getBeanFactory(), new Object())
                .getBeanInstance("supplier", Supplier.class);
        AnnotationConfigWebApplicationContext callee = module("callee");
        // Registered under answer, not supplier, yet the reference is expected to find it.
        callee.getBeanFactory().registerSingleton("answer", (Supplier<String>) () -> "from callee");

        ModuleApplicationContextRegistry.register(caller);
        ModuleApplicationContextRegistry.register(callee);
        assertEquals("from callee", reference.get());
    }

    @Test
    void referenceHandsOnTheProvidersOwnException() {
        AnnotationConfigWebApplicationContext provider = module("provider");
        provider.getBeanFactory().registerSingleton("refusing", (Runnable) () -> {
            throw new IllegalStateException("refused");
        });
        ModuleApplicationContextRegistry.register(provider);
        Runnable reference = (Runnable) new ServiceReferenceFieldCallback(module("user").getBeanFactory(), new Object())
                .getBeanInstance("runnable", Runnable.class);
        // The same IllegalStateException with its message must come out of the proxy, not a
        // wrapper around it.
        assertEquals("refused", assertThrows(IllegalStateException.class, reference::run).getMessage());
    }

    /**
     * An empty refreshed context; the name goes into its display name.
     */
    private static AnnotationConfigWebApplicationContext module(String name) {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.setDisplayName(name);
        context.refresh();
        return context;
    }
}
