/*
 * A per-thread flag that is true only while runAllowed runs its task; the previous value is
 * restored afterwards, so nested calls keep it open.
 */
package com.zalroza.spiceoflifeberry;

public final class ExhaustionGate {
    private static final ThreadLocal<Boolean> OPEN = ThreadLocal.withInitial(() -> false);

    private ExhaustionGate() {
    }

    public static boolean isOpen() {
        return OPEN.get();
    }

    public static void runAllowed(Runnable runnable) {
        boolean old = OPEN.get();
        OPEN.set(true);
        try {
            runnable.run();
        } finally {
            OPEN.set(old);
        }
    }
}
