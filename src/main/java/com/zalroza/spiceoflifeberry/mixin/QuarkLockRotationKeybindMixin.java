/*
 * Gives each lock rotation client instance a placeholder keybind when its own field is null, first
 * when the constructor returns and again at the head of every mouse or key input call. A hook
 * cancels its handler only if building the placeholder failed, so a working keybind leaves the
 * original input path untouched.
 */
package com.zalroza.spiceoflifeberry.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards Quark's Lock Rotation module when its input hooks run while the
 * module's keybind is still null.
 */
@Pseudo
@Mixin(targets = "org.violetmoon.quark.content.tweaks.module.LockRotationModule$Client", remap = false)
public abstract class QuarkLockRotationKeybindMixin {
    @Shadow(remap = false)
    private KeyMapping keybind;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void spice_of_life_berry$initDummyLockRotationKeybind(CallbackInfo ci) {
        spice_of_life_berry$ensureSafeKeybind();
    }

    @Inject(method = "onMouseInput", at = @At("HEAD"), cancellable = true, require = 0)
    private void spice_of_life_berry$skipNullLockRotationMouseInput(CallbackInfo ci) {
        if (!spice_of_life_berry$ensureSafeKeybind()) {
            ci.cancel();
        }
    }

    @Inject(method = "acceptInput", at = @At("HEAD"), cancellable = true, require = 0)
    private void spice_of_life_berry$skipNullLockRotationAcceptInput(CallbackInfo ci) {
        if (!spice_of_life_berry$ensureSafeKeybind()) {
            ci.cancel();
        }
    }

    /**
     * Leaves a set field alone and returns true. Otherwise it creates a mapping under its own
     * translation key in the shared compat category, returning false on any throwable so the
     * calling hook cancels.
     */
    private boolean spice_of_life_berry$ensureSafeKeybind() {
        if (keybind != null) {
            return true;
        }

        try {
            keybind = new KeyMapping(
                    "key.spice_of_life_berry.quark_lock_rotation_guard",
                    -1,
                    "key.categories.spice_of_life_berry.compat"
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
