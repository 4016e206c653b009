package com.zalroza.spiceoflifeberry.client.screen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Shared button factory for the editor screens. Callers chain bounds(...) and build().
 */
final class EditorButton {
    private EditorButton() {
    }

    static Button.Builder editorBuilder(Component message, Button.OnPress onPress) {
        return Button.builder(message, onPress);
    }
}
