/*
 * Recomputes a player's sprint modifier each time an entity's sprinting flag is set, through a
 * mixin on the entity class.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntitySprintMixin {
    /**
     * Injecting at RETURN runs after the new flag is stored; require = 0 lets loading continue if
     * no target matches.
     */
    @Inject(method = "setSprinting", at = @At("RETURN"), require = 0)
    private void spiceoflifeberry$updateSprintSpeedImmediately(boolean sprinting, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player) {
            SpiceOfLifeBerryEvents.updateSprintModifier(player);
        }
    }
}
