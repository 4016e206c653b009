// Stand-in for Minecraft's client: the open screen, the local player and level, window, font, sounds, clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = ResourceManager.CLASS_PATH;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Closes the old screen (removed) and opens the new one at the window's GUI size. */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        // A null screen just leaves none open here, while the game opens its title screen when no
        // level is loaded.
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public boolean isPaused() {
        // Paused whenever the open screen pauses, without the game's check for an unpublished
        // single-player world.
        return screen != null && screen.isPauseScreen();
    }
}
