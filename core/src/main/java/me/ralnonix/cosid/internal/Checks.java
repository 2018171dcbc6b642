package me.ralnonix.cosid.internal;

import org.jspecify.annotations.Nullable;

/**
 * Argument and state checks that throw the exception their name says.
 */
public final class Checks {

    private Checks() {
    }

    public static <T> T checkNotNull(@Nullable T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param template message with a {@code %s} for each of {@code args}
     */
    public static void checkState(boolean condition, String template, @Nullable Object... args) {
        if (!condition) {
            throw new IllegalStateException(String.format(template, args));
        }
    }
}
