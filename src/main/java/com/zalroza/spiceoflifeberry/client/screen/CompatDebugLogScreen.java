/*
 * Settings screen for the compatibility debug log. It toggles the compatDebugMode server config
 * value and saves the config spec, copies the log text to the clipboard, opens the folder that
 * holds the log file, and clears the log. Each action writes a status line that is shown near the
 * bottom of the screen. The toggle button rebuilds the widgets after each press, so its label
 * always shows the action that the next press will take.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.CompatDebugLog;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import java.nio.file.Path;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CompatDebugLogScreen extends Screen {
    private final Screen parent;
    private Component status = Component.empty();

    public CompatDebugLogScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.config.section.compat_debug_log"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        clearWidgets();
        int center = width / 2;
        int y = 62;
        // init is called again after toggling so the button is rebuilt with the new enable or
        // disable label. clearWidgets at the top of init prevents duplicate buttons.
        addRenderableWidget(Button.builder(toggleLabel(), b -> {
                    toggleDebugMode();
                    init();
                })
                .bounds(center - 110, y, 220, 20)
                .tooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.button.compat_debug_toggle.tooltip")))
                .build());
        y += 26;
        addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.compat_debug_copy"), b -> copyLog())
                .bounds(center - 110, y, 220, 20)
                .tooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.button.compat_debug_copy.tooltip")))
                .build());
        y += 26;
        addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.compat_debug_open_folder"), b -> openFolder())
                .bounds(center - 110, y, 220, 20)
                .tooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.button.compat_debug_open_folder.tooltip")))
                .build());
        y += 26;
        // Clearing the log does not change the debug setting.
        addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.compat_debug_clear"), b -> {
                    CompatDebugLog.clearLog();
                    status = Component.translatable("spice_of_life_berry.config.compat_debug.status.cleared");
                })
                .bounds(center - 110, y, 220, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
                .bounds(center - 60, height - 28, 120, 20)
                .build());
    }

    private Component toggleLabel() {
        // If reading the value throws IllegalStateException, the label falls back to the enable
        // text.
        boolean enabled = false;
        try {
            enabled = SpiceOfLifeBerryConfig.SERVER.compatDebugMode.get();
        } catch (IllegalStateException ignored) {
        }
        return Component.translatable(enabled
                ? "spice_of_life_berry.config.button.compat_debug_disable"
                : "spice_of_life_berry.config.button.compat_debug_enable");
    }

    /**
     * Flips the value and saves the spec at once. Turning it on also clears the log so it starts
     * empty, and any exception is shown as a literal status that includes its message.
     */
    private void toggleDebugMode() {
        try {
            boolean next = !SpiceOfLifeBerryConfig.SERVER.compatDebugMode.get();
            SpiceOfLifeBerryConfig.SERVER.compatDebugMode.set(next);
            SpiceOfLifeBerryConfig.SERVER_SPEC.save();
            if (next) {
                CompatDebugLog.clearLog();
                status = Component.translatable("spice_of_life_berry.config.compat_debug.status.enabled");
            } else {
                status = Component.translatable("spice_of_life_berry.config.compat_debug.status.disabled");
            }
        } catch (Exception ex) {
            status = Component.literal("Failed to toggle debug: " + ex.getMessage());
        }
    }

    private void copyLog() {
        if (this.minecraft != null) {
            // The clipboard gets whatever readLogForClipboard returns, while the copied status is
            // set whether or not a client is present.
            this.minecraft.keyboardHandler.setClipboard(CompatDebugLog.readLogForClipboard());
        }
        status = Component.translatable("spice_of_life_berry.config.compat_debug.status.copied");
    }

    private void openFolder() {
        try {
            // The log file's parent directory is what the platform opens, and any exception from
            // the lookup or the open becomes the status text.
            Path parentPath = CompatDebugLog.logPath().getParent();
            if (parentPath != null) {
                Util.getPlatform().openFile(parentPath.toFile());
            }
            status = Component.translatable("spice_of_life_berry.config.compat_debug.status.folder_opened");
        } catch (Exception ex) {
            status = Component.literal("Failed to open folder: " + ex.getMessage());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(graphics, width, height);
        // Unlike the food picker, the title bar is drawn before the widgets here.
        SettingsUi.drawTitleBar(graphics, font, title, width);
        super.render(graphics, mouseX, mouseY, partialTick);
        // The status line is drawn only when it has visible text, 46 pixels above the bottom edge,
        // clear of the Done button.
        if (status != null && !status.getString().isBlank()) {
            graphics.drawCenteredString(font, status, width / 2, height - 46, 0xFFFFD86A);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
