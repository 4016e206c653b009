package com.zalroza.spiceoflifeberry;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Starts Mixin before any test touches a game class, as the game's loader does before it loads them. */
public final class HostSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            host.Main.loader();
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the host's Mixin", e);
        }
    }
}
