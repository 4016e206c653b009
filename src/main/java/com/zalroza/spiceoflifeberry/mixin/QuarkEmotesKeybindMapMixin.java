/*
 * Keeps the static emote keybind map from being null whenever the emotes client code touches it.
 * The check runs after static initialization, again after registerKeybinds returns, and at the
 * head of onKeyInput. Key handling is cancelled only if no map could be supplied.
 */
package com.zalroza.spiceoflifeberry.mixin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevents Quark Emotes from crashing if its static emote keybind map is null.
 */
@Pseudo
@Mixin(targets = "org.violetmoon.quark.content.tweaks.module.EmotesModule$Client", remap = false)
public abstract class QuarkEmotesKeybindMapMixin {
    @Shadow(remap = false)
    private static Map<KeyMapping, String> emoteKeybinds;

    @Inject(method = "<clinit>", at = @At("RETURN"), require = 0)
    private static void spice_of_life_berry$initDummyEmoteKeybindMap(CallbackInfo ci) {
        spice_of_life_berry$ensureSafeEmoteKeybindMap();
    }

    /**
     * The map is checked again once registration finishes, so a null left by registerKeybinds is
     * replaced before any key input arrives.
     */
    @Inject(method = "registerKeybinds", at = @At("RETURN"), require = 0)
    private void spice_of_life_berry$afterRegisterEmoteKeybinds(CallbackInfo ci) {
        spice_of_life_berry$ensureSafeEmoteKeybindMap();
    }

    @Inject(method = "onKeyInput", at = @At("HEAD"), cancellable = true, require = 0)
    private void spice_of_life_berry$skipNullEmoteKeyInput(CallbackInfo ci) {
        if (!spice_of_life_berry$ensureSafeEmoteKeybindMap()) {
            ci.cancel();
        }
    }

    /**
     * Static so the class initializer hook can call it. A null map is replaced by one empty
     * HashMap that all later callers share, and a throwable during creation returns false so
     * onKeyInput is cancelled.
     */
    private static boolean spice_of_life_berry$ensureSafeEmoteKeybindMap() {
        if (emoteKeybinds != null) {
            return true;
        }

        try {
            emoteKeybinds = new HashMap<>();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
