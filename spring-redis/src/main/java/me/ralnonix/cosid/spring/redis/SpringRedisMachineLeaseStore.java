/*
 * Maps each lease operation onto one evaluation of a Lua script in Redis. Every call builds the
 * same argument layout and runs against the namespace's hash-tagged key, bounded by the command
 * timeout, then turns the first four reply values into a Lease. Server time comes from Redis TIME
 * under the same deadline. Fields are final, so changing the deadline means building a new store.
 */
package me.ralnonix.cosid.spring.redis;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import me.ralnonix.cosid.machine.InstanceId;
import me.ralnonix.cosid.machine.lease.Lease;
import me.ralnonix.cosid.machine.lease.MachineLeaseStore;

import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * Spring Data Redis implementation of {@link MachineLeaseStore}.
 * <p>
 * Each lease operation is a single {@code EVAL} of {@code machine_lease.lua}, keyed by the namespace's
 * hash tag. Time comes from the Redis node's clock via {@code TIME}.
 * <p>
 * Every call is routed through {@link RedisCommandTimeout}, which must be enabled. Use
 * {@link #withCommandTimeout(RedisCommandTimeout)} to change the deadline.
 *
 */
public class SpringRedisMachineLeaseStore implements MachineLeaseStore {

    /**
     * The raw List result type lets the script's array reply come back as a list of numbers that
     * execute reads as Long values.
     */
    public static final RedisScript<List> MACHINE_LEASE = RedisScript
        .of(new ClassPathResource("machine_lease.lua"), List.class);

    private final StringRedisTemplate redisTemplate;
    private final RedisCommandTimeout commandTimeout;

    public SpringRedisMachineLeaseStore(StringRedisTemplate redisTemplate,
                                        RedisCommandTimeout commandTimeout) {
        this.redisTemplate = Preconditions.checkNotNull(redisTemplate, "redisTemplate can not be null!");
        this.commandTimeout = Preconditions.checkNotNull(commandTimeout, "commandTimeout can not be null!");
        // A lock is held during each call, so every call must be bounded by a deadline.
        Preconditions.checkArgument(commandTimeout.isEnabled(),
            "commandTimeout must be enabled: the lease adapter holds a lock during each call!");
    }

    /**
     * A sibling store sharing the same {@link StringRedisTemplate} but with a different deadline policy.
     */
    public SpringRedisMachineLeaseStore withCommandTimeout(RedisCommandTimeout commandTimeout) {
        // Goes through the constructor, so a disabled timeout is rejected here too.
        return new SpringRedisMachineLeaseStore(redisTemplate, commandTimeout);
    }

    public RedisCommandTimeout getCommandTimeout() {
        return commandTimeout;
    }

    private static String stable(InstanceId instanceId) {
        // Script arguments travel as strings, so the stability flag is sent as "1" or "0".
        return instanceId.isStable() ? "1" : "0";
    }

    /**
     * Argument layout: operation, instance id, stability flag, then the extra values in the order
     * given, each converted with String.valueOf. For example, claimReleased on a stable instance
     * with now 1000 and maxMachineId 7 sends "claimReleased", the instance id, "1", "1000", "7".
     */
    private Optional<Lease> execute(String operation, String namespace, InstanceId instanceId, Object... arguments) {
        var args = new Object[3 + arguments.length];
        args[0] = operation;
        args[1] = instanceId.getInstanceId();
        args[2] = stable(instanceId);
        for (int i = 0; i < arguments.length; i++) {
            args[3 + i] = String.valueOf(arguments[i]);
        }
        List<Long> result = commandTimeout.call(operation, () -> redisTemplate.execute(MACHINE_LEASE,
            Collections.singletonList(RedisKeys.hashTag(namespace)), args));
        // A null reply or one with fewer than four values means the script granted nothing.
        // Otherwise the first value is narrowed to int, and the next three are passed to Lease in
        // reply order.
        if (null == result || result.size() < 4) {
            return Optional.empty();
        }
        return Optional.of(new Lease(namespace, instanceId,
            result.get(0).intValue(), result.get(1), result.get(2), result.get(3)));
    }

    @Override
    public Optional<Lease> claimSelf(String namespace, InstanceId instanceId, long now) {
        return execute("claimSelf", namespace, instanceId, now);
    }

    @Override
    public Optional<Lease> claimReleased(String namespace, InstanceId instanceId, int maxMachineId, long now) {
        return execute("claimReleased", namespace, instanceId, now, maxMachineId);
    }

    @Override
    public Optional<Lease> claimNew(String namespace, InstanceId instanceId, int maxMachineId, long now) {
        return execute("claimNew", namespace, instanceId, now, maxMachineId);
    }

    @Override
    public Optional<Lease> claimExpired(String namespace, InstanceId instanceId, int maxMachineId, long expiredBefore, long now) {
        // The script reads expiredBefore after maxMachineId, so the extra values must stay in this
        // order.
        return execute("claimExpired", namespace, instanceId, now, maxMachineId, expiredBefore);
    }

    @Override
    public Optional<Lease> renew(Lease lease, long now) {
        // Passes the lease's own machine id and version so the script can match the stored lease.
        return execute("renew", lease.getNamespace(), lease.getInstanceId(), now, lease.getMachineId(), lease.getVersion());
    }

    @Override
    public boolean release(Lease lease, long watermark) {
        // Release reuses the lease reply format: success means the script returned at least four
        // values.
        return execute("release", lease.getNamespace(), lease.getInstanceId(),
            watermark, lease.getMachineId(), lease.getVersion()).isPresent();
    }

    @Override
    public long serverTime() {
        // TIME is run on a raw connection. A null result fails with a NullPointerException instead
        // of returning a default.
        Long time = commandTimeout.call("serverTime",
            () -> redisTemplate.execute((RedisCallback<Long>) connection -> connection.serverCommands().time()));
        return Preconditions.checkNotNull(time, "Redis TIME returned null!");
    }
}
