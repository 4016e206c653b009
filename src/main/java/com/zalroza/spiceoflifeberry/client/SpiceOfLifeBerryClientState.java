/*
 * Keeps the client's latest craving sync snapshot in static fields and derives HUD entries and
 * animation progress from it. accept replaces the whole snapshot from a payload, clamps the
 * counts, stamps the current wall-clock time when completions, streak or rest days change, then
 * hands the payload to CravingClientMirror. The HUD reads visibleHudEntries and the getters
 * between syncs. The progress methods turn elapsed time since those stamps into a 0 to 1 fraction.
 */
package com.zalroza.spiceoflifeberry.client;

import com.zalroza.spiceoflifeberry.CravingClientMirror;
import com.zalroza.spiceoflifeberry.net.CravingSyncPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SpiceOfLifeBerryClientState {
    private static List<CravingSyncPayload.Entry> entries = List.of();
    private static Set<String> completed = Set.of();
    private static int streak = 0;
    private static int streakRequired = 3;
    private static int restDaysRemaining = 0;
    private static int restDaysTotal = 3;
    /**
     * Maps each completed id to the time accept first saw it completed; ids absent from the latest
     * payload are removed.
     */
    private static final Map<String, Long> completedSince = new HashMap<>();
    private static long streakChangedAt = 0L;
    private static long restChangedAt = 0L;

    private SpiceOfLifeBerryClientState() {}

    public static void accept(CravingSyncPayload payload) {
        long now = System.currentTimeMillis();

        Set<String> nextCompleted = new HashSet<>(payload.completed());
        // Dropping ids no longer completed means an id completed again later gets a fresh time,
        // restarting its animation.
        completedSince.keySet().retainAll(nextCompleted);
        for (String id : nextCompleted) {
            // putIfAbsent keeps the earlier time for ids that stay completed across syncs, so
            // repeated syncs don't restart their animation.
            completedSince.putIfAbsent(id, now);
        }

        if (payload.streak() != streak) {
            streakChangedAt = now;
        }

        // Clamping before the comparison makes the change check use the same value that gets
        // stored.
        int nextRest = Math.max(0, payload.restDaysRemaining());
        if (nextRest != restDaysRemaining) {
            restChangedAt = now;
        }

        entries = List.copyOf(payload.entries());
        completed = Set.copyOf(nextCompleted);
        streak = payload.streak();
        // Kept at least 1 even if the payload sends zero or a negative value.
        streakRequired = Math.max(1, payload.streakRequired());
        restDaysRemaining = nextRest;
        restDaysTotal = Math.max(0, payload.restDaysTotal());

        CravingClientMirror.accept(payload);
    }

    public static List<CravingSyncPayload.Entry> visibleHudEntries() {
        List<CravingSyncPayload.Entry> out = new ArrayList<>();
        boolean hasExactTargets = false;
        boolean allExactTargetsDone = true;

        for (CravingSyncPayload.Entry entry : entries) {
            if (entry.category()) {
                continue;
            }
            hasExactTargets = true;
            if (!completed.contains(entry.id())) {
                allExactTargetsDone = false;
            }
        }

        // For example, with exact entries A and B both completed, an uncompleted category entry C
        // is skipped; with no exact entries at all, C is shown.
        for (CravingSyncPayload.Entry entry : entries) {
            if (completed.contains(entry.id())) {
                continue;
            }
            // Category entries are hidden once every exact target has been completed
            if (entry.category() && hasExactTargets && allExactTargetsDone) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    public static List<CravingSyncPayload.Entry> allEntries() {
        return Collections.unmodifiableList(entries);
    }

    public static Set<String> completed() {
        return Collections.unmodifiableSet(completed);
    }

    public static int streak() { return streak; }
    public static int streakRequired() { return streakRequired; }
    public static int restDaysRemaining() { return restDaysRemaining; }
    public static int restDaysTotal() { return restDaysTotal; }

    public static float completedAnimationProgress(String id, int durationMs) {
        Long since = completedSince.get(id);
        if (since == null || durationMs <= 0) {
            return 1.0f;
        }
        // For example, 250 ms elapsed with a 500 ms duration gives 0.5; past 500 ms it stays at
        // 1.0.
        return Math.max(0.0f, Math.min(1.0f, (float) (System.currentTimeMillis() - since) / durationMs));
    }

    public static float streakAnimationProgress(int durationMs) {
        // Zero until some accept call sees a streak different from the stored one, so it reads as
        // finished before that.
        if (streakChangedAt <= 0L || durationMs <= 0) {
            return 1.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, (float) (System.currentTimeMillis() - streakChangedAt) / durationMs));
    }

    public static float restAnimationProgress(int durationMs) {
        if (restChangedAt <= 0L || durationMs <= 0) {
            return 1.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, (float) (System.currentTimeMillis() - restChangedAt) / durationMs));
    }
}
