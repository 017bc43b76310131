/*
 * Registers plugin classes with a PluginRegistry, by class name and by class, then instantiates
 * them for a chosen interface. The RegisterArgs are passed through to each registered class's
 * getInstance.
 */
package com.oracle.determinations.util.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class PluginRegistryTest {

    public interface Greeter extends Plugin {
        String greet();
    }

    public static final class Args implements RegisterArgs {
        final String name;

        public Args(String name) {
            this.name = name;
        }
    }

    /**
     * Acts both as the registered class, whose no-argument constructor leaves name null, and as
     * the Greeter that getInstance returns with the name taken from Args.
     */
    public static class HelloFactory implements Greeter {
        private final String name;

        public HelloFactory() {
            this(null);
        }

        private HelloFactory(String name) {
            this.name = name;
        }

        public Greeter getInstance(Args args) {
            return new HelloFactory(args.name);
        }

        @Override
        public String greet() {
            return "hello " + name;
        }
    }

    public static class OtherPlugin implements Plugin {
        /**
         * Returns itself, so it implements Plugin but not Greeter.
         */
        public Plugin getInstance(Args args) {
            return this;
        }
    }

    @Test
    public void factoriesAreRegisteredOnceAndInstantiatedPerInterface() {
        PluginRegistry registry = new PluginRegistry();
        registry.addPlugins(new String[] { HelloFactory.class.getName(), OtherPlugin.class.getName() });
        // Registering the same class again after it came in by name does not add a second entry.
        registry.addPlugins(HelloFactory.class);
        // Only HelloFactory implements Greeter, so one greeter comes back, carrying the name from
        // the Args.
        List<Greeter> greeters = registry.instantiatePlugins(Greeter.class, new Args("ann"));
        assertEquals(1, greeters.size());
        assertEquals("hello ann", greeters.get(0).greet());
        // Both registered classes implement Plugin.
        assertEquals(2, registry.instantiatePlugins(Plugin.class, new Args("x")).size());
        try {
            // An unknown class name throws IllegalArgumentException.
            registry.addPlugins("no.such.Plugin");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
