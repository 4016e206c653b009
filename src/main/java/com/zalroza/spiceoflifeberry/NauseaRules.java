/*
 * Decides whether a player may not eat: only when the three server config switches are all on and
 * the player has the confusion effect; a null player is never blocked.
 */
package com.zalroza.spiceoflifeberry;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public final class NauseaRules {
    private NauseaRules() {
    }

    public static boolean blocksEating(Player player) {
        if (player == null) {
            return false;
        }
        // If reading the config throws IllegalStateException, eating is allowed rather than the
        // error spreading.
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
                return false;
            }
            if (!SpiceOfLifeBerryConfig.SERVER.nauseaEffectReworkEnabled.get()) {
                return false;
            }
            if (!SpiceOfLifeBerryConfig.SERVER.nauseaBlocksEating.get()) {
                return false;
            }
        } catch (IllegalStateException ignored) {
            return false;
        }
        return player.hasEffect(MobEffects.CONFUSION);
    }
}
