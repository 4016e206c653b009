/*
 * Ensures the hotbar changer's static change-hotbar key is non-null before its input hooks run.
 * The static initializer hook installs a placeholder mapping as soon as the class is set up. The
 * mouse and key input hooks repeat the check at their heads, cancelling the original handler only
 * when the placeholder cannot be made. Because the field and hooks are static, one placeholder
 * serves the whole class.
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
 * Guards Quark's Hotbar Changer when its input hooks run while the static
 * keybind is still null.
 */
@Pseudo
@Mixin(targets = "org.violetmoon.quark.content.management.module.HotbarChangerModule$Client", remap = false)
public abstract class QuarkHotbarChangerKeybindMixin {
    @Shadow(remap = false)
    private static KeyMapping changeHotbarKey;

    @Inject(method = "<clinit>", at = @At("RETURN"), require = 0)
    private static void spice_of_life_berry$initDummyHotbarChangerKeybind(CallbackInfo ci) {
        spice_of_life_berry$ensureSafeHotbarChangerKeybind();
    }

    @Inject(method = "onMouseInput", at = @At("HEAD"), cancellable = true, require = 0)
    private static void spice_of_life_berry$skipNullHotbarChangerMouseInput(CallbackInfo ci) {
        if (!spice_of_life_berry$ensureSafeHotbarChangerKeybind()) {
            ci.cancel();
        }
    }

    @Inject(method = "acceptInput", at = @At("HEAD"), cancellable = true, require = 0)
    private static void spice_of_life_berry$skipNullHotbarChangerAcceptInput(CallbackInfo ci) {
        if (!spice_of_life_berry$ensureSafeHotbarChangerKeybind()) {
            ci.cancel();
        }
    }

    /**
     * Returns true without work once a mapping exists. Otherwise it builds one with key code -1
     * under the compat category, and reports false if that constructor throws anything.
     */
    private static boolean spice_of_life_berry$ensureSafeHotbarChangerKeybind() {
        if (changeHotbarKey != null) {
            return true;
        }

        try {
            changeHotbarKey = new KeyMapping(
                    "key.spice_of_life_berry.quark_hotbar_changer_guard",
                    -1,
                    "key.categories.spice_of_life_berry.compat"
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
