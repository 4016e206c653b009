/*
 * Cancels Fabric's static ScreenEvents.remove at its head when it is passed a null screen, so the
 * original body runs only for a real screen; require = 0 and @Pseudo let loading continue when
 * that class or method is absent.
 */
package com.zalroza.spiceoflifeberry.mixin;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Fabric's ScreenEvents.remove when it is called with a null screen.
 */
@Pseudo
@Mixin(targets = "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents", remap = false)
public abstract class ScreenEventsNullGuardMixin {
    @Inject(method = "remove", at = @At("HEAD"), cancellable = true, require = 0)
    private static void spice_of_life_berry$skipNullScreenRemove(Screen screen, CallbackInfo ci) {
        if (screen == null) {
            ci.cancel();
        }
    }
}
