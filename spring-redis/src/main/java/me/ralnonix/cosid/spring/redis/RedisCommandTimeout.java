package me.ralnonix.cosid.spring.redis;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import me.ralnonix.cosid.CosIdException;

/**
 * Deadline of each Redis call: the call runs on a daemon thread while the caller waits at most the
 * deadline for it, so a stalled connection can not hold the caller.
 * <p>
 * Enabled only when the deadline is positive.
 *
 */
public final class RedisCommandTimeout {

    private static final ExecutorService CALLS = Executors.newCachedThreadPool(call -> {
        Thread thread = new Thread(call, "cosid-redis-call");
        thread.setDaemon(true);
        return thread;
    });

    private final Duration deadline;

    public RedisCommandTimeout(Duration deadline) {
        this.deadline = Preconditions.checkNotNull(deadline, "deadline can not be null!");
    }

    public boolean isEnabled() {
        return !deadline.isNegative() && !deadline.isZero();
    }

    /**
     * Runs the call and returns its result; a call still running at the deadline is cancelled and
     * fails with a {@link CosIdException} that names the operation and the deadline.
     */
    public <T> T call(String operation, Supplier<T> call) {
        Future<T> future = CALLS.submit(call::get);
        try {
            return future.get(deadline.toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException timeout) {
            future.cancel(true);
            throw new CosIdException("Redis " + operation + " did not finish within " + deadline + "!", timeout);
        } catch (ExecutionException failure) {
            Throwables.throwIfUnchecked(failure.getCause());
            throw new CosIdException("Redis " + operation + " failed!", failure.getCause());
        } catch (InterruptedException interrupted) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new CosIdException("Interrupted while waiting for Redis " + operation + "!", interrupted);
        }
    }
}
