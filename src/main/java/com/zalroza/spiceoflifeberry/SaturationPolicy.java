package com.zalroza.spiceoflifeberry;

/** Pure saturation-policy decisions shared by gameplay and client compatibility hooks. */
public final class SaturationPolicy {
    private SaturationPolicy() {
    }

    /** Saturation is neutralized only while both the mod and this feature are enabled. */
    public static boolean shouldDisable(boolean modEnabled, boolean removeVanillaSaturation) {
        // Reads no config itself, so the same rule holds wherever the caller gets its settings
        // from.
        return modEnabled && removeVanillaSaturation;
    }

    /** AppleSkin's saturation HUD is hidden only when compatibility is enabled, hiding is requested and saturation is disabled. */
    public static boolean shouldHideAppleSkin(boolean compatibilityEnabled,
                                              boolean hideRequested,
                                              boolean saturationDisabled) {
        return compatibilityEnabled && hideRequested && saturationDisabled;
    }
}
