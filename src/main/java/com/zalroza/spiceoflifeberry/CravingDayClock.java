package com.zalroza.spiceoflifeberry;

final class CravingDayClock {
    private static final long TICKS_PER_DAY = 24_000L;

    private CravingDayClock() {
    }

    /** Uses the later of the day counts derived from day time and game time. */
    static long currentDay(long dayTime, long gameTime) {
        return Math.max(Math.floorDiv(dayTime, TICKS_PER_DAY), Math.floorDiv(gameTime, TICKS_PER_DAY));
    }
}
