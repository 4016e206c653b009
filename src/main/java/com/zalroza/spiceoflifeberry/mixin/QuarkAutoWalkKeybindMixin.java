/*
 * Keeps the auto walk client's input hooks from reaching a null keybind field. The constructor
 * hook fills the field with a placeholder mapping, and each input hook runs the same check at its
 * head, cancelling the original method only when no mapping could be made. Every injection uses
 * require = 0, so a missing target method is skipped instead of failing the load.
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
 * Guards Quark's Auto Walk module when its keybind is null, giving it a dummy
 * keybind or skipping the input hooks if none can be created.
 */
@Pseudo
@Mixin(targets = "org.violetmoon.quark.content.client.module.AutoWalkKeybindModule$Client", remap = false)
public abstract class QuarkAutoWalkKeybindMixin {
    @Shadow(remap = false)
    private KeyMapping keybind;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void spice_of_life_berry$initDummyAutoWalkKeybind(CallbackInfo ci) {
        spice_of_life_berry$ensureSafeKeybind();
    }

    @Inject(method = "onMouseInput", at = @At("HEAD"), cancellable = true, require = 0)
    private void spice_of_life_berry$skipNullAutoWalkMouseInput(CallbackInfo ci) {
        if (!spice_of_life_berry$ensureSafeKeybind()) {
            ci.cancel();
        }
    }

    @Inject(method = "acceptInput", at = @At("HEAD"), cancellable = true, require = 0)
    private void spice_of_life_berry$skipNullAutoWalkAcceptInput(CallbackInfo ci) {
        if (!spice_of_life_berry$ensureSafeKeybind()) {
            ci.cancel();
        }
    }

    /**
     * Returns true at once when the field is set, so a placeholder is built at most once per
     * instance; any throwable from the KeyMapping constructor yields false, which the calling
     * hooks turn into a cancel.
     */
    private boolean spice_of_life_berry$ensureSafeKeybind() {
        if (keybind != null) {
            return true;
        }

        try {
            keybind = new KeyMapping(
                    "key.spice_of_life_berry.quark_auto_walk_guard",
                    -1,
                    "key.categories.spice_of_life_berry.compat"
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
