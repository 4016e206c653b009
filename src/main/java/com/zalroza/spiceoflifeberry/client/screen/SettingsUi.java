/*
 * Static, stateless drawing helpers and packed ARGB colour constants serve the mod's settings
 * screens. Every helper draws through GuiGraphics fills and text calls, and border() supplies the
 * one-pixel outlines used by several helpers and by screens such as the preset metadata form.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class SettingsUi {
    static final int GOLD = 0xFFFFD37A;
    static final int GOLD_SOFT = 0xFFD8B45A;
    static final int TEXT = 0xFFF6E9D0;
    static final int MUTED = 0xFFC9B9A0;
    // Panels are fully transparent.
    static final int PANEL = 0x00000000;
    static final int PANEL_DARK = 0x00000000;
    static final int PANEL_LIGHT = 0x00000000;
    static final int BORDER = 0x00000000;

    private SettingsUi() {
    }

    static void drawScreenBackground(GuiGraphics graphics, int width, int height) {
        // The 0x99 alpha darkens the screen behind rather than hiding it.
        graphics.fill(0, 0, width, height, 0x99000000);
    }

    static void drawPixelGrid(GuiGraphics graphics, int width, int height) {
        // Intentionally a no-op.
    }

    static void drawTitleBar(GuiGraphics graphics, Font font, Component title, int width) {
        graphics.drawCenteredString(font, title, width / 2, 8, TEXT);
    }

    static void drawControlHint(GuiGraphics graphics, Font font, Component text, int width, int y) {
        int textWidth = font.width(text);
        // The hint box pads the text by 7 px on each side but never comes closer than 8 px to
        // either screen edge.
        int left = Math.max(8, (width - textWidth) / 2 - 7);
        int right = Math.min(width - 8, (width + textWidth) / 2 + 7);
        graphics.fill(left, y - 4, right, y + font.lineHeight + 4, 0xD8000000);
        border(graphics, left, y - 4, right, y + font.lineHeight + 4, 0xFF8A8A8A);
        graphics.drawCenteredString(font, text, width / 2, y, 0xFFFFFFFF);
    }

    static void drawPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // intentionally empty: no per-tab box around the editor content
    }

    static void drawPopupPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // Popups keep a border so they read as windows, with a slightly translucent fill.
        graphics.fill(left, top, right, bottom, 0xF6101010);
        border(graphics, left, top, right, bottom, 0xFFE6E6E6);
        // The inner fill is inset by one pixel so the border stays visible; its translucent colour
        // stacks over the outer fill.
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xEE101010);
    }

    static void drawCard(GuiGraphics graphics, int left, int top, int right, int bottom, int accentRgb, boolean selected) {
        // The alpha is forced opaque whatever the high byte of accentRgb holds.
        int accent = 0xFF000000 | (accentRgb & 0x00FFFFFF);
        // The stripe sits 5–9 px left of the card, at least 3 px wide and never left of x = 0. A
        // selected card gets a second 2 px stripe further left.
        int stripeLeft = Math.max(0, left - 9);
        int stripeRight = Math.max(stripeLeft + 3, left - 5);
        graphics.fill(stripeLeft, top + 1, stripeRight, bottom - 1, accent);
        if (selected) {
            graphics.fill(Math.max(0, stripeLeft - 5), top + 1, Math.max(0, stripeLeft - 3), bottom - 1, accent);
        }
    }

    static void drawSectionHeader(GuiGraphics graphics, Font font, Component title, int left, int top, int right, int accentRgb) {
        graphics.drawCenteredString(font, title, (left + right) / 2, top + 5, TEXT);
    }

    static void drawSmallBadge(GuiGraphics graphics, Font font, Component text, int x, int y, int rgb) {
        // The badge adds 6 px of padding on each side of the text and is 13 px tall.
        int w = font.width(text) + 12;
        int accent = 0xFF000000 | (rgb & 0x00FFFFFF);
        border(graphics, x, y, x + w, y + 13, accent);
        graphics.drawString(font, text, x + 6, y + 3, TEXT, false);
    }

    static void drawScrollbar(GuiGraphics graphics, int x, int top, int bottom, int total, int visible, int scroll) {
        // Nothing is drawn when the content fits.
        if (total <= visible) {
            return;
        }
        int h = Math.max(1, bottom - top);
        graphics.fill(x + 2, top, x + 3, bottom, 0x88777777);
        // The thumb is proportional to the visible share, with a 14 px minimum, and its position
        // scales the clamped scroll. Example: h = 100, visible 50, total 200, scroll 75 gives
        // thumbH 25, maxScroll 150, thumbY = top + 75 * 75 / 150 = top + 37.
        int thumbH = Math.max(14, (h * visible) / Math.max(visible, total));
        int maxScroll = Math.max(1, total - visible);
        int thumbY = top + ((h - thumbH) * clamp(scroll, 0, maxScroll)) / maxScroll;
        graphics.fill(x, thumbY, x + 5, thumbY + thumbH, 0xFFE0E0E0);
    }

    /**
     * Four one-pixel fills lie inside the right/bottom-exclusive rectangle; corners are drawn
     * twice, which shows with translucent colours.
     */
    static void border(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top, left + 1, bottom, color);
        graphics.fill(right - 1, top, right, bottom, color);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
