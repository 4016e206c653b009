package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.HungerRules;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side only.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {
    /**
     * Optionally skips vanilla's client-side low-hunger check for starting to sprint.
     */
    @Inject(method = "hasEnoughFoodToStartSprinting", at = @At("HEAD"), cancellable = true, require = 0)
    private void spiceoflifeberry$clientAllowsLowHungerSprintFoodCheckOnly(
            CallbackInfoReturnable<Boolean> cir
    ) {
        // When the option is off, vanilla's own check decides.
        if (!HungerRules.ignoreVanillaLowHungerSprintRestrictionSafe()) {
            return;
        }
        cir.setReturnValue(true);
    }

    // Scales horizontal swimming velocity by the current visible hunger.
    @Inject(method = "aiStep", at = @At("RETURN"), require = 0)
    private void spiceoflifeberry$scaleClientSwimmingAfterVanillaMovement(CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer) (Object) this;

        // Players in the m_7500_ or m_5833_ states are left alone, as is everything when the
        // slowdown is disabled.
        if (self.m_7500_() || self.m_5833_() || !HungerRules.swimmingSlowdownEnabledSafe()) {
            return;
        }

        if (self.m_21255_() || (!self.m_6069_() && !self.m_20069_() && !self.m_5842_())) {
            return;
        }

        double scale = HungerRules.swimmingVelocityScale(HungerRules.currentVisibleFoodForMovement(self));
        // A scale this close to 1 is treated as no slowdown, and the velocity is not rewritten.
        if (scale >= 0.999D) {
            return;
        }

        Vec3 delta = self.m_20184_();
        double horizontalSq = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
        // Horizontal speed under 0.001 is left alone.
        if (horizontalSq <= 1.0E-6D) {
            return;
        }

        // Vertical velocity is untouched. For example, at scale 0.5, (0.2, -0.1, 0.1) becomes
        // (0.1, -0.1, 0.05).
        self.m_20334_(delta.f_82479_ * scale, delta.f_82480_, delta.f_82481_ * scale);
        self.f_19812_ = true;
    }
}
