/*
 * Keeps the client's latest copy of craving state from a sync payload in static volatile fields
 * that accept replaces together. Getters read them, and isUncompletedExactCraving tests an item
 * against the entries. Before the first accept, readers get the defaults below.
 */
package com.zalroza.spiceoflifeberry;

import com.zalroza.spiceoflifeberry.net.CravingSyncPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CravingClientMirror {
    private static volatile List<CravingSyncPayload.Entry> entries = List.of();
    private static volatile Set<String> completed = Set.of();
    private static volatile int streak = 0;
    private static volatile int streakRequired = 3;
    private static volatile int restDaysRemaining = 0;
    private static volatile int restDaysTotal = 3;

    private CravingClientMirror() {
    }

    /**
     * A streakRequired of 0 or less becomes 1, and negative rest-day counts become 0. Fields are
     * written one by one, so a concurrent reader may see old and new values mixed.
     */
    public static void accept(CravingSyncPayload payload) {
        entries = List.copyOf(payload.entries());
        completed = Set.copyOf(payload.completed());
        streak = payload.streak();
        streakRequired = Math.max(1, payload.streakRequired());
        restDaysRemaining = Math.max(0, payload.restDaysRemaining());
        restDaysTotal = Math.max(0, payload.restDaysTotal());
    }

    public static boolean isUncompletedExactCraving(String itemId) {
        for (CravingSyncPayload.Entry entry : entries) {
            // Category entries never match; an exact id match already in completed gives false.
            if (!entry.category() && entry.id().equals(itemId) && !completed.contains(entry.id())) {
                return true;
            }
        }
        return false;
    }

    public static List<CravingSyncPayload.Entry> entries() {
        return entries;
    }

    public static Set<String> completed() {
        // Returns a mutable copy, so callers' edits never reach the mirror.
        return new HashSet<>(completed);
    }

    public static int streak() {
        return streak;
    }

    public static int streakRequired() {
        return streakRequired;
    }

    public static int restDaysRemaining() {
        return restDaysRemaining;
    }

    public static int restDaysTotal() {
        return restDaysTotal;
    }
}
