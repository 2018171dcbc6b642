/*
 * Exercises the Redis-backed machine lease store against a live server, checking how each claim
 * path (new, self, released, expired) picks a machine id and which watermark, renewedAt and
 * version it stamps on the returned lease. It also checks how renew and release act on stale
 * leases, and how the command deadline behaves. The connection factory, template and store are
 * static and shared by every test, while the namespace field gives each test fresh keys.
 */
package me.ralnonix.cosid.spring.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.UUID;

import me.ralnonix.cosid.CosIdException;
import me.ralnonix.cosid.machine.InstanceId;
import me.ralnonix.cosid.machine.lease.Lease;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs against the redis-server that scripts/servers.sh starts, at the settings cosid.test.redis.host
 * and cosid.test.redis.port; each test works in a namespace of its own.
 */
class SpringRedisMachineLeaseStoreTest {
    /**
     * Upper bound passed to the claims when a test doesn't probe the bound, so the pool never runs
     * out.
     */
    private static final int MAX = 1023;
    /**
     * Epoch milliseconds, which the script must store and answer exactly.
     */
    private static final long NOW = 1_781_000_000_123L;
    private static final InstanceId A = new InstanceId("a", false);
    private static final InstanceId B = new InstanceId("b", false);
    private static final InstanceId C = new InstanceId("c", false);
    /**
     * The second argument true marks a stable instance; releaseOfStableLeaseKeepsItsInstance shows
     * its id stays reserved for it after release.
     */
    private static final InstanceId STABLE = new InstanceId("s", true);

    private static LettuceConnectionFactory connectionFactory;
    private static StringRedisTemplate redisTemplate;
    private static SpringRedisMachineLeaseStore store;
    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets its own
     * random namespace and sees none of the others' ids.
     */
    private final String namespace = "orders-" + UUID.randomUUID();

    @BeforeAll
    static void connect() {
        connectionFactory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(
                System.getProperty("cosid.test.redis.host", "127.0.0.1"), Integer.getInteger("cosid.test.redis.port", 6379)));
        // The factory is built outside a Spring context, so it must be initialized by hand before
        // the template can open connections.
        connectionFactory.afterPropertiesSet();
        redisTemplate = new StringRedisTemplate(connectionFactory);
        // A positive five-second deadline, so the timeout is enabled, which the store requires.
        store = new SpringRedisMachineLeaseStore(redisTemplate, new RedisCommandTimeout(Duration.ofSeconds(5)));
    }

    @AfterAll
    static void close() {
        connectionFactory.destroy();
    }

    @Test
    void claimNewTakesNextIdUpToMaxInItsOwnNamespace() {
        // With max 2, ids 0, 1 and 2 go to A, B and C in order, and a fourth claim is empty, so
        // max is inclusive.
        Lease first = store.claimNew(namespace, A, 2, NOW).orElseThrow();
        assertEquals(0, first.getMachineId());
        // A fresh lease stamps watermark, renewedAt and version all with the claim time.
        assertEquals(NOW, first.getWatermark());
        assertEquals(NOW, first.getRenewedAt());
        assertEquals(NOW, first.getVersion());
        assertEquals(1, store.claimNew(namespace, B, 2, NOW).orElseThrow().getMachineId());
        assertEquals(2, store.claimNew(namespace, C, 2, NOW).orElseThrow().getMachineId());
        assertTrue(store.claimNew(namespace, STABLE, 2, NOW).isEmpty());

        String other = namespace + "-other";
        // A different namespace counts from 0 again, and B holds nothing there, so claimSelf finds
        // no id.
        assertEquals(0, store.claimNew(other, A, 2, NOW).orElseThrow().getMachineId());
        assertTrue(store.claimSelf(other, B, NOW).isEmpty());
        // Every key for either namespace starts with its braced hash tag, so one namespace's keys
        // share a Redis Cluster slot.
        assertTrue(redisTemplate.keys("*" + namespace + "*").stream()
                .allMatch(key -> key.startsWith(RedisKeys.hashTag(namespace)) || key.startsWith(RedisKeys.hashTag(other))));
    }

    @Test
    void claimSelfTakesBackOwnId() {
        store.claimNew(namespace, A, MAX, NOW);
        Lease own = store.claimNew(namespace, B, MAX, NOW).orElseThrow();

        // B takes back id 1 at NOW + 1000, and all three timestamps move to that time; C never
        // held an id, so it gets none.
        Lease again = store.claimSelf(namespace, B, NOW + 1000).orElseThrow();
        assertEquals(own.getMachineId(), again.getMachineId());
        assertEquals(NOW + 1000, again.getRenewedAt());
        assertEquals(NOW + 1000, again.getWatermark());
        assertEquals(NOW + 1000, again.getVersion());
        assertTrue(store.claimSelf(namespace, C, NOW + 1000).isEmpty());
    }

    @Test
    void claimReleasedTakesLowestReleasedIdUpToMax() {
        store.claimNew(namespace, A, MAX, NOW);
        Lease one = store.claimNew(namespace, B, MAX, NOW).orElseThrow();
        Lease two = store.claimNew(namespace, C, MAX, NOW).orElseThrow();
        // Releasing 2 before 1 shows the lowest released id is chosen, not the most recent one.
        assertTrue(store.release(two, NOW + 500));
        assertTrue(store.release(one, NOW + 500));

        // Max 0 allows only id 0, which A still holds, so nothing is claimed.
        assertTrue(store.claimReleased(namespace, STABLE, 0, NOW + 1000).isEmpty());
        assertEquals(1, store.claimReleased(namespace, STABLE, MAX, NOW + 1000).orElseThrow().getMachineId());
        assertEquals(2, store.claimReleased(namespace, A, MAX, NOW + 1000).orElseThrow().getMachineId());
        // Ids 1 and 2 are both taken by now, so none is left.
        assertTrue(store.claimReleased(namespace, B, MAX, NOW + 1000).isEmpty());
    }

    @Test
    void claimExpiredTakesLowestNonStableIdAtOrBeforeCutOff() {
        store.claimNew(namespace, STABLE, MAX, NOW);
        store.claimNew(namespace, A, MAX, NOW);

        // Both leases were renewed at NOW, so cut-off NOW - 1 finds none and cut-off NOW takes A's
        // id 1, skipping the stable id 0.
        assertTrue(store.claimExpired(namespace, B, MAX, NOW - 1, NOW + 1000).isEmpty());
        Lease expired = store.claimExpired(namespace, B, MAX, NOW, NOW + 1000).orElseThrow();
        assertEquals(1, expired.getMachineId());
        // B's new lease is renewed at NOW + 1000, later than the cut-off, so C finds nothing.
        assertTrue(store.claimExpired(namespace, C, MAX, NOW, NOW + 1000).isEmpty());
    }

    @Test
    void renewExtendsLeaseUntilAnotherInstanceTakesIt() {
        Lease lease = store.claimNew(namespace, A, MAX, NOW).orElseThrow();

        Lease renewed = store.renew(lease, NOW + 1000).orElseThrow();
        assertEquals(NOW + 1000, renewed.getRenewedAt());
        assertEquals(NOW + 1000, renewed.getVersion());
        // The old lease still carries version NOW, while the stored version is now NOW + 1000, so
        // the stale renew fails.
        assertTrue(store.renew(lease, NOW + 1500).isEmpty());

        // The cut-off equals the renewed version, so B takes the id; afterwards both renew and
        // release with A's lease fail.
        store.claimExpired(namespace, B, MAX, renewed.getVersion(), NOW + 2000).orElseThrow();
        assertTrue(store.renew(renewed, NOW + 3000).isEmpty());
        assertFalse(store.release(renewed, NOW + 3000));
    }

    @Test
    void releaseOfStableLeaseKeepsItsInstance() {
        Lease lease = store.claimNew(namespace, STABLE, MAX, NOW).orElseThrow();

        assertTrue(store.release(lease, NOW + 500));
        // The stable lease's id 0 isn't offered to claimReleased, nor to claimExpired even with a
        // cut-off far past it.
        assertTrue(store.claimReleased(namespace, A, MAX, NOW + 1000).isEmpty());
        assertTrue(store.claimExpired(namespace, A, MAX, NOW + 5000, NOW + 6000).isEmpty());
        assertEquals(0, store.claimSelf(namespace, STABLE, NOW + 1000).orElseThrow().getMachineId());
    }

    @Test
    void watermarkNeverGoesDown() {
        Lease lease = store.claimNew(namespace, A, MAX, NOW).orElseThrow();
        assertTrue(store.release(lease, NOW + 5000));

        // The id was released at NOW + 5000, later than this claim at NOW + 1000, so the watermark
        // keeps NOW + 5000.
        Lease taken = store.claimReleased(namespace, B, MAX, NOW + 1000).orElseThrow();
        assertEquals(NOW + 5000, taken.getWatermark());
        // Releasing with an earlier time must not lower the stored watermark.
        assertTrue(store.release(taken, NOW));
        assertTrue(store.claimReleased(namespace, A, MAX, NOW + 2000).orElseThrow().getWatermark() >= NOW + 5000);
    }

    @Test
    void serverTimeIsRedisClock() {
        // serverTime should agree with the local clock to within five seconds.
        assertTrue(Math.abs(store.serverTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    void callPastItsDeadlineFails() {
        // A 200 ms deadline is shorter than the 500 ms pause below, so serverTime must time out.
        SpringRedisMachineLeaseStore impatient = store.withCommandTimeout(new RedisCommandTimeout(Duration.ofMillis(200)));
        // Redis holds every client's commands for 500 milliseconds.
        redisTemplate.execute((RedisCallback<Object>) connection ->
                connection.execute("CLIENT", "PAUSE".getBytes(), "500".getBytes()));

        CosIdException timedOut = assertThrows(CosIdException.class, impatient::serverTime);
        // Duration.ofMillis(200) prints as PT0.2S, so the message names both the operation and the
        // deadline.
        assertTrue(timedOut.getMessage().contains("serverTime") && timedOut.getMessage().contains("PT0.2S"),
                timedOut.getMessage());
    }

    @Test
    void disabledTimeoutIsRefused() {
        // A zero deadline isn't enabled, so both the constructor and withCommandTimeout reject it
        // with IllegalArgumentException.
        RedisCommandTimeout disabled = new RedisCommandTimeout(Duration.ZERO);
        assertThrows(IllegalArgumentException.class, () -> new SpringRedisMachineLeaseStore(redisTemplate, disabled));
        assertThrows(IllegalArgumentException.class, () -> store.withCommandTimeout(disabled));
    }

    @Test
    void hashTagWrapsNamespace() {
        assertEquals("{orders}", RedisKeys.hashTag("orders"));
    }
}
