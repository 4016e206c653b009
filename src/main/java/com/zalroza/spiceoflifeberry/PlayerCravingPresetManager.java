/*
 * Resolves which craving difficulty profile applies to a player: a profile name stored under one
 * key in the player's craving tag overrides the server-wide setting and is read fresh on every
 * query. set and clear change that key and then sync the player, while the readers derive the
 * effective profile, a display string, a craving count override and a streak length from it.
 */
package com.zalroza.spiceoflifeberry;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Stores a player's optional personal profile override on top of the global server preset. */
public final class PlayerCravingPresetManager {
    private static final String KEY = "CravingPlayerPreset";

    private PlayerCravingPresetManager() {
    }

    public static SpiceOfLifeBerryConfig.CravingDifficultyProfile effectiveProfile(ServerPlayer player) {
        return personalProfile(player).orElseGet(() -> SpiceOfLifeBerryConfig.SERVER.cravingDifficultyProfile.get());
    }

    private static Optional<SpiceOfLifeBerryConfig.CravingDifficultyProfile> personalProfile(ServerPlayer player) {
        String raw = PlayerCravings.root(player).getString(KEY);
        // An absent key reads back as an empty string, so blank means no personal profile.
        if (raw.isBlank()) return Optional.empty();
        try {
            // The name is lowercased before lookup because the profile constants are lowercase, so
            // "HARD" resolves to hard.
            return Optional.of(SpiceOfLifeBerryConfig.CravingDifficultyProfile.valueOf(raw.toLowerCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            // An unknown stored value is discarded.
            PlayerCravings.root(player).remove(KEY);
            return Optional.empty();
        }
    }

    public static boolean set(ServerPlayer player, String raw) {
        try {
            SpiceOfLifeBerryConfig.CravingDifficultyProfile profile = SpiceOfLifeBerryConfig.CravingDifficultyProfile.valueOf(raw.toLowerCase(Locale.ROOT));
            // The constant's own name is stored, so the input "Medium" is saved as "medium".
            PlayerCravings.root(player).putString(KEY, profile.name());
            PlayerCravings.sync(player);
            return true;
        } catch (IllegalArgumentException ex) {
            // An unknown name leaves any previously stored profile untouched.
            return false;
        }
    }

    public static void clear(ServerPlayer player) {
        PlayerCravings.root(player).remove(KEY);
        PlayerCravings.sync(player);
    }

    public static String current(ServerPlayer player) {
        Optional<SpiceOfLifeBerryConfig.CravingDifficultyProfile> personal = personalProfile(player);
        // With no personal profile and a server profile of balanced, this yields
        // "global:balanced".
        return personal.map(Enum::name)
                .orElseGet(() -> "global:" + SpiceOfLifeBerryConfig.SERVER.cravingDifficultyProfile.get().name());
    }

    public static int cravingCountOverride(ServerPlayer player) {
        // Returns -1 when no personal profile is stored, so a caller can tell "no override" apart
        // from a real count of 1 to 3.
        return personalProfile(player).map(profile -> switch (profile) {
            case simple -> 1;
            case medium, balanced -> 2;
            case hard, hardcore -> 3;
        }).orElse(-1);
    }

    public static int streakRequired(ServerPlayer player) {
        // Unlike the count override, the fallback here is the server streak setting clamped to at
        // least 1, so a configured 0 yields 1.
        return personalProfile(player).map(profile -> switch (profile) {
            case simple -> 2;
            case medium, balanced -> 3;
            case hard -> 4;
            case hardcore -> 5;
        }).orElseGet(() -> Math.max(1,
                SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRequiredDays.get()));
    }
}
