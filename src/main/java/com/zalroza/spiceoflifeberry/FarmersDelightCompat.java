/*
 * Removes the effect registered as farmersdelight:nourishment from a player. It acts only when the
 * mod is enabled, generic effect compatibility is off and the removal setting is on. A config read
 * that fails before loading leaves the player untouched.
 */
package com.zalroza.spiceoflifeberry;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class FarmersDelightCompat {
    private static final ResourceLocation NOURISHMENT = ResourceLocation.fromNamespaceAndPath("farmersdelight", "nourishment");

    private FarmersDelightCompat() {
    }

    public static void removeNourishmentIfNeeded(ServerPlayer player) {
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || DrainModifierRegistry.genericEffectCompatibilityEnabledSafe()
                    || !SpiceOfLifeBerryConfig.SERVER.removeFarmersDelightNourishmentEffect.get()) {
                return;
            }
        } catch (IllegalStateException ignored) {
            return;
        }

        // The copy lets removeEffect change the player's active effects without disturbing this
        // loop.
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects())) {
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
            if (NOURISHMENT.equals(key)) {
                player.removeEffect(effect.getEffect());
            }
        }
    }
}
