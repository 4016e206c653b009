/*
 * Changes how the local player's client moves when hungry, through two injections into
 * LocalPlayer. One answers the sprint food check with true when HungerRules says to ignore
 * vanilla's low-hunger sprint limit. The other runs after each movement tick and shrinks
 * horizontal velocity in water according to the visible food level. Both read HungerRules on every
 * call and keep no state of their own.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.HungerRules;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {
    /**
     * Optionally skips vanilla's client-side low-hunger check for starting to sprint.
     */
    @Inject(method = "hasEnoughFoodToStartSprinting", at = @At("HEAD"), cancellable = true, require = 0)
    private void spiceoflifeberry$clientAllowsLowHungerSprintFoodCheckOnly(
            CallbackInfoReturnable<Boolean> cir
    ) {
        // When the rule is off, no return value is set, so vanilla's own check decides.
        if (!HungerRules.ignoreVanillaLowHungerSprintRestrictionSafe()) {
            return;
        }
        cir.setReturnValue(true);
    }

    // Scales horizontal swimming velocity by the current visible hunger.
    @Inject(method = "aiStep", at = @At("RETURN"), require = 0)
    private void spiceoflifeberry$scaleClientSwimmingAfterVanillaMovement(CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer) (Object) this;

        // Players in the isCreative or isSpectator states are left alone, as is everything when the
        // slowdown is disabled.
        if (self.isCreative() || self.isSpectator() || !HungerRules.swimmingSlowdownEnabledSafe()) {
            return;
        }

        // Elytra flight is excluded; otherwise swimming, touching water or being underwater is
        // enough.
        if (self.isFallFlying() || (!self.isSwimming() && !self.isInWater() && !self.isUnderWater())) {
            return;
        }

        double scale = HungerRules.swimmingVelocityScale(HungerRules.currentVisibleFoodForMovement(self));
        // A scale of 0.999 or more counts as no slowdown and leaves the velocity untouched.
        if (scale >= 0.999D) {
            return;
        }

        Vec3 delta = self.getDeltaMovement();
        double horizontalSq = delta.x * delta.x + delta.z * delta.z;
        // The limit is on squared speed: 1.0E-6 matches a horizontal speed of 0.001, so a
        // near-still player is skipped.
        if (horizontalSq <= 1.0E-6D) {
            return;
        }

        // Vertical motion is kept, so sinking and surfacing are unchanged; with scale 0.5, x 0.2
        // becomes 0.1.
        self.setDeltaMovement(delta.x * scale, delta.y, delta.z * scale);
        self.hurtMarked = true;
    }
}
