/*
 * Builds NeoForge configuration screens and records each one so later code can ask whether a given
 * screen came from here; create marks automatically, while mark lets screens built elsewhere be
 * recorded too.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/**
 * Creates this mod's NeoForge config screen and remembers (weakly) which
 * screens belong to it.
 */
public final class SpiceOfLifeBerryNeoForgeConfigScreen {
    /**
     * Weak keys let a screen drop out once nothing else references it, so closed screens are not
     * kept alive.
     */
    private static final Set<Screen> OUR_CONFIG_SCREENS = Collections.newSetFromMap(new WeakHashMap<>());

    private SpiceOfLifeBerryNeoForgeConfigScreen() {
    }

    public static Screen create(ModContainer modContainer, Screen parent) {
        Screen screen = new ConfigurationScreen(modContainer, parent);
        mark(screen);
        return screen;
    }

    public static void mark(Screen screen) {
        if (screen != null) OUR_CONFIG_SCREENS.add(screen);
    }

    /**
     * A null screen returns false without touching the set.
     */
    public static boolean isOurConfigScreen(Screen screen) {
        return screen != null && OUR_CONFIG_SCREENS.contains(screen);
    }
}
