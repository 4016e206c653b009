/*
 * A confirmation screen that shows a message under a title bar, with confirm and cancel buttons
 * side by side below the vertical center. Confirm only runs the supplied action and leaves any
 * screen change to it. Cancel and close both reopen the parent screen.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Small centered confirmation page with a confirm and a cancel button.
 */
public final class ConfirmActionScreen extends Screen {
    private final Screen parent;
    private final Component message;
    private final Component confirmLabel;
    private final Runnable confirmAction;

    public ConfirmActionScreen(Screen parent, Component title, Component message, Component confirmLabel, Runnable confirmAction) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.confirmAction = confirmAction;
    }

    @Override
    protected void init() {
        // Button width is a quarter of the screen width, clamped to 90–130; for example, a width
        // of 400 gives 100. The two buttons sit 6 pixels either side of the center.
        int w = Math.min(130, Math.max(90, this.width / 4));
        int y = this.height / 2 + 30;
        int center = this.width / 2;
        addRenderableWidget(EditorButton.editorBuilder(confirmLabel, b -> confirmAction.run())
            .bounds(center - w - 6, y, w, 20)
            .build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.cancel"), b -> {
            if (minecraft != null) minecraft.setScreen(parent);
        }).bounds(center + 6, y, w, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background must be drawn before super.render, or it would cover the buttons.
        SettingsUi.drawScreenBackground(graphics, this.width, this.height);
        super.render(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, this.font, this.title, this.width);
        graphics.drawCenteredString(this.font, message, this.width / 2, this.height / 2 - 10, 0xD0D0D0);
    }

    @Override
    public void onClose() {
        // Closing, for example with Escape, goes back to the parent screen just like cancel.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
