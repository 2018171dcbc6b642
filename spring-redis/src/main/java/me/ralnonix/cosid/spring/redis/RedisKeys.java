package me.ralnonix.cosid.spring.redis;

/**
 * Helpers for Redis key construction.
 * <p>
 * The namespace is wrapped in a Redis Cluster hash tag so that keys sharing it hash to a single slot.
 *
 */
public final class RedisKeys {

    private RedisKeys() {
    }

    /**
     * Wrap a namespace as a Redis Cluster hash tag. Keys sharing the same hash-tag value hash to the
     * same slot.
     *
     * @param namespace namespace
     * @return {namespace}
     */
    public static String hashTag(String namespace) {
        // The braces make "orders" become "{orders}", so Redis Cluster hashes only "orders" to
        // choose the slot.
        return "{" + namespace + "}";
    }
}
