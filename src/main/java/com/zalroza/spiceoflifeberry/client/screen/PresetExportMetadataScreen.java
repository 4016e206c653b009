/*
 * A modal form collects a preset's name, description, change notes and hex colour, then passes
 * them to the parent presets screen. In create mode the parent creates a preset from them;
 * otherwise the parent exports the current preset to the clipboard or to a text file. The colour
 * can be typed or chosen with a saturation/value square and a hue strip, and both routes share
 * pickerHue, pickerSaturation and pickerValue: the text box responder parses typed hex into HSV,
 * and picker mouse handling writes a formatted hex string back into the box. Layout is recomputed
 * from the screen size on every init, render and mouse event, so widgets, drawing and hit-testing
 * agree. Success returns to the parent screen, and failure shows the parent's status text in red.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PresetExportMetadataScreen extends Screen {
    private final PresetsScreen parent;
    private final String initialName;
    private final String initialDescription;
    private final String initialChanges;
    private final String initialColor;
    private final boolean createMode;

    private EditBox nameBox;
    private EditBox descriptionBox;
    private EditBox changesBox;
    private EditBox colorBox;
    private Component localStatus = Component.empty();
    private boolean colorPickerOpen = true;
    private boolean draggingColorSquare = false;
    private boolean draggingHue = false;
    /**
     * Picker state, each in 0..1. The constructor replaces these defaults whenever the initial
     * colour parses, so they only survive when a non-blank colour is not six hex digits.
     */
    private float pickerHue = 0.66F;
    private float pickerSaturation = 0.45F;
    private float pickerValue = 0.85F;

    public PresetExportMetadataScreen(PresetsScreen parent, String initialName, String initialDescription, String initialChanges, String initialColor) {
        this(parent, initialName, initialDescription, initialChanges, initialColor, false);
    }

    public PresetExportMetadataScreen(PresetsScreen parent, String initialName, String initialDescription, String initialChanges, String initialColor, boolean createMode) {
        super(Component.translatable(createMode ? "spice_of_life_berry.config.presets.create.title" : "spice_of_life_berry.config.presets.export.title"));
        this.parent = parent;
        this.createMode = createMode;
        this.initialName = initialName == null ? "" : initialName;
        this.initialDescription = initialDescription == null ? "" : initialDescription;
        this.initialChanges = initialChanges == null ? "" : initialChanges;
        // Null or blank falls back to grey, but other invalid text such as "red" is kept as typed;
        // the picker then keeps its defaults because syncPickerFromColor returns early.
        this.initialColor = initialColor == null || initialColor.isBlank() ? "#888888" : initialColor;
        syncPickerFromColor(this.initialColor);
    }

    @Override
    protected void init() {
        // init runs again on every resize, so old widgets are cleared first. Each field reads its
        // previous box's value when one exists, so typed text survives the rebuild.
        clearWidgets();
        ExportLayout layout = exportLayout();
        int fieldW = layout.panelW() - 20;
        int fieldX = layout.x() + 10;
        this.nameBox = field(fieldX, layout.y() + 50, fieldW, "spice_of_life_berry.config.presets.export.name", this.nameBox == null ? this.initialName : this.nameBox.getValue(), 32767);
        this.descriptionBox = field(fieldX, layout.y() + 96, fieldW, "spice_of_life_berry.config.presets.export.description", this.descriptionBox == null ? this.initialDescription : this.descriptionBox.getValue(), 32767);
        this.changesBox = field(fieldX, layout.y() + 142, fieldW, "spice_of_life_berry.config.presets.export.changes", this.changesBox == null ? this.initialChanges : this.changesBox.getValue(), 32767);
        // The colour box is capped at 16 characters and at most 118 px wide, so it ends at x+128,
        // 10 px before the preview swatch that render draws at x+138.
        this.colorBox = field(fieldX, layout.y() + 188, Math.min(118, fieldW), "spice_of_life_berry.config.presets.export.color", this.colorBox == null ? this.initialColor : this.colorBox.getValue(), 16);
        // The responder fires on every edit, including setValue calls from the picker. It clears
        // any error message and re-syncs the picker only when the text parses.
        this.colorBox.setResponder(value -> {
            this.localStatus = Component.empty();
            syncPickerFromColor(value);
        });

        int buttonY = layout.bottom() - 30;
        int gap = 8;
        if (this.createMode) {
            // Two buttons share the inner width, each at least 90 px; for a 320 px panel each is
            // (320 - 20 - 8) / 2 = 146.
            int buttonW = Math.max(90, (layout.panelW() - 20 - gap) / 2);
            Button create = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.presets.create.button"), b -> copyPreset())
                    .bounds(layout.x() + 10, buttonY, buttonW, 20)
                    .build();
            create.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.presets.create.button.tooltip")));
            addRenderableWidget(create);
            addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.back"), b -> onClose())
                    .bounds(layout.x() + 10 + buttonW + gap, buttonY, buttonW, 20)
                    .build());
        } else {
            // Three buttons split the inner width minus two gaps, each at least 76 px; for a 320
            // px panel each is (320 - 20 - 16) / 3 = 94.
            int buttonW = Math.max(76, (layout.panelW() - 20 - gap * 2) / 3);
            Button copy = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.presets.export.copy"), b -> copyPreset())
                    .bounds(layout.x() + 10, buttonY, buttonW, 20)
                    .build();
            copy.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.presets.export.copy.tooltip")));
            addRenderableWidget(copy);
            Button txt = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.presets.export.txt"), b -> savePresetFile())
                    .bounds(layout.x() + 10 + buttonW + gap, buttonY, buttonW, 20)
                    .build();
            txt.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.presets.export.txt.tooltip")));
            addRenderableWidget(txt);
            addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.back"), b -> onClose())
                    .bounds(layout.x() + 10 + (buttonW + gap) * 2, buttonY, buttonW, 20)
                    .build());
        }
        setInitialFocus(this.nameBox);
    }

    private EditBox field(int x, int y, int w, String labelKey, String value, int maxLength) {
        EditBox box = new EditBox(this.font, x, y, w, 20, Component.translatable(labelKey));
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        addRenderableWidget(box);
        return box;
    }

    /**
     * In create mode the same button creates a preset instead of copying it. The box null checks
     * cover a call made before init has built the fields.
     */
    private void copyPreset() {
        String name = this.nameBox == null ? "" : this.nameBox.getValue();
        String description = this.descriptionBox == null ? "" : this.descriptionBox.getValue();
        String changes = this.changesBox == null ? "" : this.changesBox.getValue();
        String color = this.colorBox == null ? "" : this.colorBox.getValue();
        boolean ok = this.createMode
                ? this.parent.createCurrentPresetFromMetadata(name, description, changes, color)
                : this.parent.exportCurrentPresetToClipboard(name, description, changes, color);
        if (ok) {
            onClose();
        } else {
            // The parent's current status is shown as the failure reason and stays until the
            // colour is next edited.
            this.localStatus = this.parent.currentPresetStatus();
        }
    }

    private void savePresetFile() {
        String name = this.nameBox == null ? "" : this.nameBox.getValue();
        String description = this.descriptionBox == null ? "" : this.descriptionBox.getValue();
        String changes = this.changesBox == null ? "" : this.changesBox.getValue();
        String color = this.colorBox == null ? "" : this.colorBox.getValue();
        boolean ok = this.parent.exportCurrentPresetToTxt(name, description, changes, color);
        if (ok) {
            onClose();
        } else {
            this.localStatus = this.parent.currentPresetStatus();
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn in render().
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        ExportLayout layout = exportLayout();
        // An opaque full-screen fill takes the place of the default background, then the panel
        // body and its light border are drawn over it.
        graphics.fill(0, 0, this.width, this.height, 0xFF050505);
        graphics.fill(layout.x(), layout.y(), layout.x() + layout.panelW(), layout.bottom(), 0xFF101010);
        SettingsUi.border(graphics, layout.x(), layout.y(), layout.x() + layout.panelW(), layout.bottom(), 0xFFE6E6E6);
        graphics.drawString(this.font, this.title, layout.x() + 10, layout.y() + 10, SettingsUi.GOLD);
        drawFieldLabel(graphics, "spice_of_life_berry.config.presets.export.name", layout.x() + 10, layout.y() + 35);
        drawFieldLabel(graphics, "spice_of_life_berry.config.presets.export.description", layout.x() + 10, layout.y() + 81);
        drawFieldLabel(graphics, "spice_of_life_berry.config.presets.export.changes", layout.x() + 10, layout.y() + 127);
        drawFieldLabel(graphics, "spice_of_life_berry.config.presets.export.color", layout.x() + 10, layout.y() + 173);
        // Unparseable text previews as grey, and ORing 0xFF000000 makes the swatch opaque because
        // parsed colours carry no alpha.
        int previewColor = previewColor(this.colorBox == null ? this.initialColor : this.colorBox.getValue());
        int swatchX = layout.x() + 138;
        int swatchY = layout.y() + 189;
        graphics.fill(swatchX, swatchY, swatchX + 36, swatchY + 18, 0xFF000000 | previewColor);
        SettingsUi.border(graphics, swatchX, swatchY, swatchX + 36, swatchY + 18, 0xFFFFFFFF);
        drawColorPicker(graphics, layout);
        // Widgets are rendered after the custom drawing so the edit boxes and buttons appear on
        // top of the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (this.localStatus != null && !this.localStatus.getString().isBlank()) {
            // The status text sits 44 px above the panel bottom, 14 px above the button row at
            // bottom - 30.
            graphics.drawCenteredString(this.font, this.localStatus, this.width / 2, layout.bottom() - 44, 0xFFFF8080);
        }
    }

    private void drawFieldLabel(GuiGraphics graphics, String key, int x, int y) {
        graphics.drawString(this.font, Component.translatable(key), x, y, 0xFFE9D9A8);
    }

    private void drawColorPicker(GuiGraphics graphics, ExportLayout layout) {
        int x = pickerX(layout);
        int y = pickerY(layout);
        int w = pickerSquareW(layout);
        int h = pickerSquareH(layout);
        // The dark backdrop reaches 24 px past the square so it also covers the hue strip, which
        // spans x+w+8 to x+w+20.
        graphics.fill(x - 4, y - 4, x + w + 24, y + h + 4, 0xFF050505);
        SettingsUi.border(graphics, x - 4, y - 4, x + w + 24, y + h + 4, 0xFFB8B8B8);

        // The square is filled in 2x2 cells: saturation rises left to right and value falls top to
        // bottom. Math.min trims the last cell when a side is odd, and Math.max(1, ...) avoids
        // dividing by zero.
        for (int ix = 0; ix < w; ix += 2) {
            float saturation = clamp01(ix / (float) Math.max(1, w - 1));
            for (int iy = 0; iy < h; iy += 2) {
                float value = 1.0F - clamp01(iy / (float) Math.max(1, h - 1));
                int color = hsvToRgb(this.pickerHue, saturation, value);
                graphics.fill(x + ix, y + iy, x + Math.min(w, ix + 2), y + Math.min(h, iy + 2), 0xFF000000 | color);
            }
        }

        // The selector maps the stored saturation and value back to pixels, the inverse of the
        // mapping in handleColorPickerMouse.
        int selectorX = x + Math.round(this.pickerSaturation * (w - 1));
        int selectorY = y + Math.round((1.0F - this.pickerValue) * (h - 1));
        SettingsUi.border(graphics, selectorX - 3, selectorY - 3, selectorX + 4, selectorY + 4, 0xFFFFFFFF);
        SettingsUi.border(graphics, selectorX - 2, selectorY - 2, selectorX + 3, selectorY + 3, 0xFF000000);

        int hueX = x + w + 8;
        // The hue strip is drawn one row at a time from hue 0 at the top to hue 1 at the bottom;
        // both ends are red because hsvToRgb folds sector 6 back to 0.
        for (int iy = 0; iy < h; iy++) {
            float hue = clamp01(iy / (float) Math.max(1, h - 1));
            graphics.fill(hueX, y + iy, hueX + 12, y + iy + 1, 0xFF000000 | hsvToRgb(hue, 1.0F, 1.0F));
        }
        int hueY = y + Math.round(this.pickerHue * (h - 1));
        SettingsUi.border(graphics, hueX - 2, hueY - 2, hueX + 14, hueY + 3, 0xFFFFFFFF);
    }

    /**
     * The panel is 320..560 px wide with 22 px margins when room allows, and 340..420 px tall. It
     * is centred vertically but kept 8 px from the bottom, and from the top, which wins on short
     * screens. For 854x480: panelW 560, panelH 420, x = 147, y = max(8, min(30, 52)) = 30, bottom
     * 450.
     */
    private ExportLayout exportLayout() {
        int panelW = Math.min(560, Math.max(320, this.width - 44));
        int panelH = Math.min(420, Math.max(340, this.height - 16));
        int x = (this.width - panelW) / 2;
        int y = Math.max(8, Math.min((this.height - panelH) / 2, this.height - panelH - 8));
        return new ExportLayout(x, y, panelW, y + panelH);
    }

    private int pickerX(ExportLayout layout) {
        return layout.x() + 10;
    }

    private int pickerY(ExportLayout layout) {
        return layout.y() + 220;
    }

    /**
     * The square is 120..230 px wide and leaves 58 px of panel width; a 560 px panel gives
     * min(230, 502) = 230.
     */
    private int pickerSquareW(ExportLayout layout) {
        return Math.min(230, Math.max(120, layout.panelW() - 58));
    }

    /**
     * The square height fills the space between the picker top and the button row minus an 8 px
     * gap, clamped to 42..96. With y = 30: pickerY 250, buttonY 420, 420 - 250 - 8 = 162, so 96.
     */
    private int pickerSquareH(ExportLayout layout) {
        int buttonY = layout.bottom() - 30;
        return Math.min(96, Math.max(42, buttonY - pickerY(layout) - 8));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The picker sees a click before any widget and reacts to any mouse button.
        if (handleColorPickerMouse(mouseX, mouseY, true)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Once a drag has started, every drag event is consumed here even when the pointer is
        // outside the picker; the handler then simply changes nothing.
        if (this.draggingColorSquare || this.draggingHue) {
            handleColorPickerMouse(mouseX, mouseY, false);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release clears both drag flags whichever button was released.
        this.draggingColorSquare = false;
        this.draggingHue = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * startDrag is true for a click, which may hit either region. During a drag only the region
     * whose flag is set responds, so a hue drag never changes saturation.
     */
    private boolean handleColorPickerMouse(double mouseX, double mouseY, boolean startDrag) {
        ExportLayout layout = exportLayout();
        int x = pickerX(layout);
        int y = pickerY(layout);
        int w = pickerSquareW(layout);
        int h = pickerSquareH(layout);
        int hueX = x + w + 8;

        // Bounds are inclusive. Leaving the square mid-drag pauses updates without ending the
        // drag, and they resume when the pointer returns.
        if ((startDrag || this.draggingColorSquare) && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            this.draggingColorSquare = true;
            // With w = 230, a pointer 114.5 px right of x gives 114.5 / 229 = 0.5 saturation.
            this.pickerSaturation = clamp01((float) ((mouseX - x) / Math.max(1.0D, w - 1.0D)));
            this.pickerValue = 1.0F - clamp01((float) ((mouseY - y) / Math.max(1.0D, h - 1.0D)));
            updateColorFieldFromPicker();
            return true;
        }
        // The hue hit zone extends 3 px beyond each side of the 12 px strip.
        if ((startDrag || this.draggingHue) && mouseX >= hueX - 3 && mouseX <= hueX + 15 && mouseY >= y && mouseY <= y + h) {
            this.draggingHue = true;
            // Hue runs 0 at the top to 1 at the bottom, matching how the strip is drawn.
            this.pickerHue = clamp01((float) ((mouseY - y) / Math.max(1.0D, h - 1.0D)));
            updateColorFieldFromPicker();
            return true;
        }
        return false;
    }

    /**
     * EditBox.setValue fires the colour box responder. That re-parses the text and re-syncs the
     * picker from the rounded RGB, so the picker's own HSV is restored afterwards.
     */
    private void updateColorFieldFromPicker() {
        if (this.colorBox == null) {
            return;
        }
        int color = hsvToRgb(this.pickerHue, this.pickerSaturation, this.pickerValue);
        // Without restoring these values, dragging to value 0 writes "#000000", and re-parsing
        // that would reset hue and saturation to 0, so the selector would jump.
        float hue = this.pickerHue;
        float saturation = this.pickerSaturation;
        float value = this.pickerValue;
        // Locale.ROOT gives six uppercase hex digits, and the mask keeps the low 24 bits, so pure
        // red becomes "#FF0000".
        this.colorBox.setValue(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
        this.pickerHue = hue;
        this.pickerSaturation = saturation;
        this.pickerValue = value;
        this.localStatus = Component.empty();
    }

    /**
     * Invalid or half-typed text leaves the picker where it is instead of moving it.
     */
    private void syncPickerFromColor(String value) {
        Integer color = parseColor(value);
        if (color == null) {
            return;
        }
        float[] hsv = rgbToHsv(color);
        this.pickerHue = hsv[0];
        this.pickerSaturation = hsv[1];
        this.pickerValue = hsv[2];
    }

    private int previewColor(String value) {
        Integer parsed = parseColor(value);
        return parsed == null ? 0x888888 : parsed;
    }

    /**
     * Surrounding whitespace and one leading '#' are allowed, then exactly six hex digits are
     * required. " #1a2B3c " gives 0x1A2B3C, while the short form "#abc" gives null.
     */
    private Integer parseColor(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        if (!text.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        try {
            return Integer.parseInt(text, 16);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Inputs are clamped, then hue is split into six sectors. For (0.66, 0.45, 0.85): h = 3.96,
     * sector 3, f = 0.96, p = 0.4675, q = 0.4828, giving r = 119, g = 123, b = 217, which is
     * #777BD9.
     */
    private int hsvToRgb(float hue, float saturation, float value) {
        hue = clamp01(hue);
        saturation = clamp01(saturation);
        value = clamp01(value);
        float h = hue * 6.0F;
        int sector = (int) Math.floor(h);
        float f = h - sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r;
        float g;
        float b;
        // Hue 1.0 gives sector 6, which % 6 maps to case 0 (red), the same as hue 0.
        switch (sector % 6) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        // Each channel is rounded and clamped to 0..255 before being packed as 0xRRGGBB.
        return (clamp(Math.round(r * 255.0F), 0, 255) << 16)
                | (clamp(Math.round(g * 255.0F), 0, 255) << 8)
                | clamp(Math.round(b * 255.0F), 0, 255);
    }

    /**
     * This inverts hsvToRgb, returning {hue, saturation, value} in 0..1; greys, including black,
     * get hue 0.
     */
    private float[] rgbToHsv(int color) {
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue;
        if (delta <= 0.00001F) {
            hue = 0.0F;
        } else if (max == r) {
            // When red is largest and blue exceeds green, this is negative. For #FF00FF it is -1,
            // which becomes -1/6 and is wrapped below to 0.8333.
            hue = ((g - b) / delta) % 6.0F;
        } else if (max == g) {
            hue = ((b - r) / delta) + 2.0F;
        } else {
            hue = ((r - g) / delta) + 4.0F;
        }
        hue /= 6.0F;
        if (hue < 0.0F) {
            hue += 1.0F;
        }
        // Black has max 0, so its saturation is fixed at 0 instead of dividing by zero.
        float saturation = max <= 0.00001F ? 0.0F : delta / max;
        return new float[]{clamp01(hue), clamp01(saturation), clamp01(max)};
    }

    private float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Closing returns to the same parent screen instance instead of leaving the GUI.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * bottom holds y + panelH rather than the height, since most layout math is anchored to the
     * panel's lower edge.
     */
    private record ExportLayout(int x, int y, int panelW, int bottom) {
    }
}
