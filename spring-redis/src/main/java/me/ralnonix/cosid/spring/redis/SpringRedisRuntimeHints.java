package me.ralnonix.cosid.spring.redis;

import org.jspecify.annotations.Nullable;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;

/**
 * Registers the Redis Lua scripts (loaded at runtime via {@link org.springframework.core.io.ClassPathResource})
 * as AOT resources, so they are bundled into GraalVM native images.
 *
 */
public class SpringRedisRuntimeHints implements RuntimeHintsRegistrar {

    static final String[] SCRIPTS = {"machine_lease.lua", "redis_id_generate.lua"};

    @Override
    public void registerHints(RuntimeHints hints, @Nullable ClassLoader classLoader) {
        // Each script name is registered as a resource pattern. A script loaded at runtime but
        // missing from SCRIPTS is left out of the native image.
        for (String script : SCRIPTS) {
            hints.resources().registerPattern(script);
        }
    }
}
