/*
 * Forces the player's start-sprinting food check to pass when a hunger rule allows it, by
 * injecting at the head of that check and returning true before the vanilla comparison runs.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.HungerRules;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerMixin {
    @Inject(method = "hasEnoughFoodToStartSprinting",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void spiceoflifeberry$allowLowHungerSprintFoodCheckOnly(CallbackInfoReturnable<Boolean> cir) {
        // When the rule is off, returning without setting a value lets the original check run
        // unchanged.
        if (!HungerRules.ignoreVanillaLowHungerSprintRestrictionSafe()) {
            return;
        }

        // Only the sprint food check is bypassed; the food level itself is left untouched.
        cir.setReturnValue(true);
    }

}
