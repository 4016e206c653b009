/*
 * Computes a hunger-drain multiplier for a server player from the effects currently active on
 * them. It only does so when both the mod and its generic effect compatibility setting are on. On
 * each call it parses the configured "effect_id=multiplier" strings into a map, then multiplies
 * together the values of every active effect that has an entry. Each entry and the final product
 * are clamped to the 0–100 range. Unreadable entries, an empty map or a configuration that is not
 * yet loaded all give the neutral 1.0.
 */
package com.zalroza.spiceoflifeberry;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class DrainModifierRegistry {
    /**
     * Lower and upper bounds that clampMultiplier applies both to each parsed entry and to the
     * combined product.
     */
    private static final double MIN_MULTIPLIER = 0.0D;
    private static final double MAX_MULTIPLIER = 100.0D;

    private DrainModifierRegistry() {
    }

    /**
     * Reading a config value before the server config is loaded throws IllegalStateException. That
     * case counts as disabled, so callers may ask at any time.
     */
    public static boolean genericEffectCompatibilityEnabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.enabled.get()
                    && SpiceOfLifeBerryConfig.SERVER.enableGenericHungerEffectCompatibility.get();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    public static double getDrainMultiplier(ServerPlayer player) {
        if (player == null || !genericEffectCompatibilityEnabledSafe()) {
            return 1.0D;
        }

        Map<ResourceLocation, Double> multipliers = parseEffectMultipliersSafe();
        if (multipliers.isEmpty()) {
            return 1.0D;
        }

        double result = 1.0D;
        // Effects are copied so the loop works on a fixed snapshot. Example: two active effects
        // configured at 0.5 and 3 give 1.5. Effects with no entry leave the result unchanged.
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects())) {
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
            if (key == null) {
                continue;
            }

            Double multiplier = multipliers.get(key);
            if (multiplier != null) {
                result *= clampMultiplier(multiplier);
            }
        }

        // The product is clamped again: two effects at 50 each give 2500, which is returned as
        // 100.
        return clampMultiplier(result);
    }

    private static Map<ResourceLocation, Double> parseEffectMultipliersSafe() {
        try {
            Map<ResourceLocation, Double> out = new HashMap<>();
            for (String raw : SpiceOfLifeBerryConfig.SERVER.hungerDrainEffectMultipliers.get()) {
                ParsedEntry parsed = parseEntry(raw);
                if (parsed != null) {
                    // A later config entry for the same effect id replaces an earlier one.
                    out.put(parsed.effectId(), parsed.multiplier());
                }
            }
            return out;
        } catch (IllegalStateException ignored) {
            // Config is not loaded yet
            return Map.of();
        }
    }

    private static ParsedEntry parseEntry(String raw) {
        if (raw == null) {
            return null;
        }

        String trimmed = raw.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return null;
        }

        // Limit 2 keeps everything after the first "=" as the value. So "a=b=c" has the value
        // "b=c", which then fails number parsing and is dropped.
        String[] parts = trimmed.split("=", 2);
        if (parts.length != 2) {
            return null;
        }

        // The id is lower-cased before parsing, so "Minecraft:Hunger" still matches the registry
        // key.
        ResourceLocation effectId = ResourceLocation.tryParse(parts[0].trim().toLowerCase(Locale.ROOT));
        if (effectId == null) {
            return null;
        }

        try {
            // A decimal comma is accepted, so "1,5" parses as 1.5.
            double multiplier = Double.parseDouble(parts[1].trim().replace(',', '.'));
            return new ParsedEntry(effectId, clampMultiplier(multiplier));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static double clampMultiplier(double value) {
        // NaN and infinities fall back to the neutral 1.0 rather than to either bound.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 1.0D;
        }
        return Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, value));
    }

    private record ParsedEntry(ResourceLocation effectId, double multiplier) {
    }
}
