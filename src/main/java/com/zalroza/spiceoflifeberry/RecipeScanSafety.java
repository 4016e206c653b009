/*
 * Runs scan callbacks so that a RuntimeException or LinkageError from a source, iterator, action
 * or predicate goes to an optional failure callback instead of escaping. If getting or advancing
 * the iteration fails, the scan ends and returns the count so far. If an action fails, it is
 * reported with its element and the scan moves on.
 */
package com.zalroza.spiceoflifeberry;

import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Shared fault filters for recipe scans. */
public final class RecipeScanSafety {
    private RecipeScanSafety() {
    }

    /** Gets the iterable from the supplier and visits it safely; a failing supplier is reported and counts as zero. */
    public static <T> int forEachFromSourceSafely(Supplier<? extends Iterable<? extends T>> values,
                                                  Consumer<? super T> onEachInput,
                                                  BiConsumer<? super T, ? super Throwable> onFailure) {
        if (values == null) return 0;
        try {
            // Failures during iteration are handled inside forEachSafely, so this catch sees
            // errors from the supplier itself, reported with a null input.
            return forEachSafely(values.get(), onEachInput, onFailure);
        } catch (RuntimeException | LinkageError unavailable) {
            report(onFailure, null, unavailable);
            return 0;
        }
    }

    /** Visits every value, reporting iterator and action failures instead of throwing; returns the count of successful actions. */
    public static <T> int forEachSafely(Iterable<? extends T> values,
                                        Consumer<? super T> onEachInput,
                                        BiConsumer<? super T, ? super Throwable> onFailure) {
        // A null source or a null action returns 0 without reporting anything.
        if (values == null || onEachInput == null) return 0;
        Iterator<? extends T> iterator;
        try {
            iterator = values.iterator();
        } catch (RuntimeException | LinkageError unavailable) {
            report(onFailure, null, unavailable);
            return 0;
        }
        if (iterator == null) return 0;

        int visited = 0;
        while (true) {
            boolean hasMore;
            try {
                hasMore = iterator.hasNext();
            } catch (RuntimeException | LinkageError unavailable) {
                report(onFailure, null, unavailable);
                // After a hasNext or next failure the iterator's state is unknown, so the scan
                // stops rather than retrying the same failing call without end.
                return visited;
            }
            if (!hasMore) return visited;

            T value;
            try {
                value = iterator.next();
            } catch (RuntimeException | LinkageError unavailable) {
                report(onFailure, null, unavailable);
                return visited;
            }

            try {
                onEachInput.accept(value);
                // Only successful actions are counted: for three elements where the second throws,
                // the result is 2 with one report.
                visited++;
            } catch (RuntimeException | LinkageError unavailable) {
                report(onFailure, value, unavailable);
            }
        }
    }

    /** Returns false when the predicate throws, reporting the failure. */
    public static <T> boolean testSafely(T input, Predicate<? super T> detector,
                                         BiConsumer<? super T, ? super Throwable> onFailure) {
        // A null detector yields false without a report.
        if (detector == null) return false;
        try {
            return detector.test(input);
        } catch (RuntimeException | LinkageError unavailable) {
            report(onFailure, input, unavailable);
            return false;
        }
    }

    private static <T> void report(BiConsumer<? super T, ? super Throwable> onFailure, T input, Throwable unavailable) {
        if (onFailure == null) return;
        try {
            // Failures from the source or iterator arrive here with a null input, so the reporter
            // receives null in those cases.
            onFailure.accept(input, unavailable);
        } catch (RuntimeException | LinkageError ignored) {
            // A failing reporter is ignored.
        }
    }
}
