/*
 * Confirmation screen for leaving an editor with unsaved edits: Save and Discard run the caller's
 * actions, while Cancel and onClose reopen the editor screen. It also lists the changed settings
 * in a scrollable panel. render derives the visible row count from the panel geometry and clamps
 * the shared scroll index. The wheel, a left click on the scrollbar, and dragging all update that
 * same index, and a drag lasts until any mouse release clears the dragging flag.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class UnsavedChangesScreen extends Screen {
    private final Screen editScreen;
    private final Component message;
    /**
     * Immutable copy of the caller's list, with null treated as empty; an empty list makes the
     * panel show a generic "unknown changes" line instead of rows.
     */
    private final List<ChangeLine> changes;
    private final Runnable saveAction;
    private final Runnable discardAction;
    /**
     * Index of the first change row shown; render and every mouse handler clamp it to
     * 0..size-visible.
     */
    private int scroll;
    /**
     * Set only by a left press on the scrollbar; mouseReleased clears it for any button.
     */
    private boolean draggingScrollbar;

    public UnsavedChangesScreen(Screen editScreen, Runnable saveAction, Runnable discardAction) {
        this(editScreen, Component.translatable("spice_of_life_berry.editor.unsaved.message"), List.of(), saveAction, discardAction);
    }

    public UnsavedChangesScreen(Screen editScreen, Component message, Runnable saveAction, Runnable discardAction) {
        this(editScreen, message, List.of(), saveAction, discardAction);
    }

    /**
     * A null message falls back to the default unsaved-changes text, so render can draw it
     * unconditionally.
     */
    public UnsavedChangesScreen(Screen editScreen, Component message, List<ChangeLine> changes, Runnable saveAction, Runnable discardAction) {
        super(Component.translatable("spice_of_life_berry.editor.unsaved.title"));
        this.editScreen = editScreen;
        this.message = message == null ? Component.translatable("spice_of_life_berry.editor.unsaved.message") : message;
        this.changes = changes == null ? List.of() : List.copyOf(changes);
        this.saveAction = saveAction;
        this.discardAction = discardAction;
    }

    @Override
    protected void init() {
        // Three 94 px buttons sit 32 px above the bottom; for width 400, center is 200, so Save
        // starts at x 4, Discard at 153 and Cancel at 302.
        int y = this.height - 32;
        int w = 94;
        int center = this.width / 2;

        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.save"), b -> saveAction.run())
                .bounds(center - w - 102, y, w, 20).build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.discard"), b -> discardAction.run())
                .bounds(center - w / 2, y, w, 20).build());
        // Cancel runs neither action and just returns to the editor screen it was given.
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.cancel"), b -> {
            if (this.minecraft != null) this.minecraft.setScreen(editScreen);
        }).bounds(center + 102, y, w, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the background goes under the widgets, and the title bar is drawn after
        // super.render so it stays on top.
        SettingsUi.drawScreenBackground(graphics, this.width, this.height);
        super.render(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, this.font, this.title, this.width);
        graphics.drawCenteredString(this.font, this.message, this.width / 2, 38, 0xD0D0D0);

        // The panel is at most 560 px wide with an 18 px margin per side; for width 400, panelW is
        // 364 and panelX is 18.
        int panelW = Math.min(this.width - 36, 560);
        int panelX = (this.width - panelW) / 2;
        int panelTop = 58;
        int panelBottom = this.height - 42;
        graphics.fill(panelX, panelTop, panelX + panelW, panelBottom, 0xB0000000);
        graphics.hLine(panelX, panelX + panelW, panelTop, 0xFFB0B0B0);
        graphics.hLine(panelX, panelX + panelW, panelBottom, 0xFFB0B0B0);
        graphics.vLine(panelX, panelTop, panelBottom, 0xFFB0B0B0);
        graphics.vLine(panelX + panelW, panelTop, panelBottom, 0xFFB0B0B0);
        graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.unsaved.changed_settings"), panelX + 10, panelTop + 8, 0xFFFFFF, false);

        if (changes.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.unsaved.changed_unknown"), panelX + 10, panelTop + 26, 0xC8C8C8, false);
            return;
        }

        int listTop = panelTop + 26;
        int listBottom = panelBottom - 8;
        int lineH = 22;
        // For height 240, rows span 84 to 190, so 106 / 22 gives 4 visible rows; at least one row
        // is always shown.
        int visible = Math.max(1, (listBottom - listTop) / lineH);
        // Re-clamping each frame keeps scroll valid after a resize changes how many rows fit.
        this.scroll = clamp(this.scroll, 0, Math.max(0, changes.size() - visible));
        for (int i = 0; i < visible && i + this.scroll < changes.size(); i++) {
            ChangeLine change = changes.get(i + this.scroll);
            int y = listTop + i * lineH;
            // Stripes follow the on-screen row, not the list index, so they stay fixed while the
            // text scrolls.
            int bg = (i & 1) == 0 ? 0x22000000 : 0x33000000;
            graphics.fill(panelX + 6, y - 2, panelX + panelW - 18, y + lineH - 3, bg);
            Component line = change.section().copy()
                    .append(Component.literal(" / "))
                    .append(change.name())
                    .append(Component.literal(": "))
                    .append(change.oldValue())
                    .append(Component.literal(" → "))
                    .append(change.newValue());
            // 36 px are held back for the left padding and the scrollbar column.
            graphics.drawString(this.font, trimToWidth(line, panelW - 36), panelX + 10, y + 3, 0xD8D8D8, false);
        }
        if (changes.size() > visible) {
            drawScrollbar(graphics, panelX + panelW - 12, listTop, listBottom, visible);
        }
    }

    /**
     * Returns the component untouched if it fits; otherwise it flattens to a plain string,
     * dropping styling, and removes trailing characters until text plus ellipsis fits, always
     * keeping at least one character.
     */
    private Component trimToWidth(Component text, int maxWidth) {
        String value = text.getString();
        if (this.font.width(value) <= maxWidth) return text;
        while (value.length() > 1 && this.font.width(value + "…") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return Component.literal(value + "…");
    }

    /**
     * Thumb height is proportional to visible/total with a 16 px minimum, and its offset to
     * scroll/range; for track 106, 4 visible of 10, thumbH is 42, range is 6, and scroll 3 puts
     * the thumb at top+32.
     */
    private void drawScrollbar(GuiGraphics graphics, int x, int top, int bottom, int visible) {
        graphics.fill(x, top, x + 5, bottom, 0x66000000);
        int range = Math.max(1, changes.size() - visible);
        int trackH = Math.max(1, bottom - top);
        int thumbH = Math.max(16, trackH * visible / Math.max(1, changes.size()));
        int thumbY = top + (trackH - thumbH) * this.scroll / range;
        graphics.fill(x, thumbY, x + 5, thumbY + thumbH, 0xFFC0C0C0);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!changes.isEmpty()) {
            // Each wheel event moves exactly one row whatever its magnitude, with a positive
            // amount scrolling up. The event is consumed whenever there are changes, even if they
            // all fit.
            this.scroll = clamp(this.scroll - (int) Math.signum(verticalAmount), 0, Math.max(0, changes.size() - visibleLineCount()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit area is 3 px either side of the 5 px bar; 84 and height-50 repeat render's
        // listTop and listBottom, so they must change together with the panel layout.
        if (button == 0 && changes.size() > visibleLineCount()) {
            int panelW = Math.min(this.width - 36, 560);
            int panelX = (this.width - panelW) / 2;
            int x = panelX + panelW - 12;
            int top = 84;
            int bottom = this.height - 50;
            if (mouseX >= x - 3 && mouseX <= x + 8 && mouseY >= top && mouseY <= bottom) {
                this.draggingScrollbar = true;
                updateScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        this.draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Maps the pointer linearly over the track to 0..max; with height 240 and 10 changes, max is
     * 6, and mouseY 137 gives t = 53/106 = 0.5, so scroll is 3.
     */
    private void updateScrollFromMouse(double mouseY) {
        int visible = visibleLineCount();
        int max = Math.max(0, changes.size() - visible);
        if (max <= 0) {
            this.scroll = 0;
            return;
        }
        int top = 84;
        int bottom = this.height - 50;
        double t = (mouseY - top) / Math.max(1.0, (bottom - top));
        this.scroll = clamp((int) Math.round(t * max), 0, max);
    }

    /**
     * Repeats render's row-count formula using the same fixed list bounds, so clicks agree with
     * what is drawn.
     */
    private int visibleLineCount() {
        int listTop = 84;
        int listBottom = this.height - 50;
        return Math.max(1, (listBottom - listTop) / 22);
    }

    /**
     * Escape or another close request returns to the editor instead of leaving it.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) this.minecraft.setScreen(editScreen);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record ChangeLine(Component section, Component name, Component oldValue, Component newValue) {
        /**
         * Null strings become empty literals, so rows never fail on missing values.
         */
        public static ChangeLine of(Component section, Component name, String oldValue, String newValue) {
            return new ChangeLine(section, name, Component.literal(oldValue == null ? "" : oldValue), Component.literal(newValue == null ? "" : newValue));
        }
    }

    /**
     * Returns a mutable one-row list with a dash as the old value and a generic "changed" marker
     * as the new value.
     */
    public static List<ChangeLine> simpleList(Component section, Component name) {
        List<ChangeLine> out = new ArrayList<>();
        out.add(new ChangeLine(section, name, Component.literal("—"), Component.translatable("spice_of_life_berry.editor.unsaved.changed")));
        return out;
    }
}
