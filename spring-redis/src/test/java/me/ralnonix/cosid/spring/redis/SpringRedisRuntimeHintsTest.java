/*
 * Loads the RuntimeHintsRegistrar entries from META-INF/spring/aot.factories and keeps only
 * SpringRedisRuntimeHints. It applies them to an empty RuntimeHints and asserts that
 * machine_lease.lua is registered as a resource, which proves the registrar is both listed for AOT
 * and registers the script.
 */
package me.ralnonix.cosid.spring.redis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.predicate.RuntimeHintsPredicates;
import org.springframework.core.io.support.SpringFactoriesLoader;

class SpringRedisRuntimeHintsTest {

    @Test
    void foundByAotAndRegistersMachineLeaseScript() {
        RuntimeHints hints = new RuntimeHints();
        SpringFactoriesLoader.forResourceLocation("META-INF/spring/aot.factories")
                .load(RuntimeHintsRegistrar.class).stream()
                .filter(SpringRedisRuntimeHints.class::isInstance)
                .forEach(registrar -> registrar.registerHints(hints, getClass().getClassLoader()));

        assertTrue(RuntimeHintsPredicates.resource().forResource("machine_lease.lua").test(hints));
    }
}
