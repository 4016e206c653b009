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
    protected void m_7856_() {
        // Button width is a quarter of the screen width held between 90 and 130 px; a 427 px
        // window gives 106.
        int w = Math.min(130, Math.max(90, this.f_96543_ / 4));
        int y = this.f_96544_ / 2 + 30;
        int center = this.f_96543_ / 2;
        // Confirm only runs the action and never changes screen. Any navigation has to come from
        // the action itself.
        m_142416_(EditorButton.editorBuilder(confirmLabel, b -> confirmAction.run())
            .bounds(center - w - 6, y, w, 20)
            .build());
        m_142416_(EditorButton.editorBuilder(Component.m_237115_("spice_of_life_berry.editor.button.cancel"), b -> {
            if (f_96541_ != null) f_96541_.m_91152_(parent);
        }).bounds(center + 6, y, w, 20).build());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(graphics, this.f_96543_, this.f_96544_);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        // The message is centred 10 px above mid-height, and the buttons are 30 px below it.
        graphics.m_280653_(this.f_96547_, message, this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xD0D0D0);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}
