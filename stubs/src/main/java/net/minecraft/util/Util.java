/* Stand-in of Minecraft's Util for Confee's build and tests: the millisecond clock, which tests may replace. */
package net.minecraft.util;

import java.util.function.LongSupplier;

public final class Util {

    private static final LongSupplier SYSTEM_CLOCK = () -> System.nanoTime() / 1_000_000L;
    private static LongSupplier clock = SYSTEM_CLOCK;

    private Util() {}

    /** Milliseconds on a monotonic clock. */
    public static long getMillis() {
        return clock.getAsLong();
    }

    /** Replaces the clock (milliseconds); {@code null} restores the system one. */
    public static void setClock(LongSupplier millis) {
        clock = millis == null ? SYSTEM_CLOCK : millis;
    }
}
