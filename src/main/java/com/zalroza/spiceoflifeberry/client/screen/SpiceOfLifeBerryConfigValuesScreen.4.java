package com.zalroza.spiceoflifeberry.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;

/**
 * In-game client browser for Spice Of Life Berry config values.
 *
 * <p>Shows either a category list or the options of one section. Option rows share one renderer,
 * with separator rows marking where advanced settings begin.</p>
 */
public final class SpiceOfLifeBerryConfigValuesScreen extends Screen {
    /**
     * Row heights in pixels. The visible row count is the free height divided by these, e.g. a
     * 240px tall screen fits (240-78-40)/40 = 4 category rows.
     */
    private static final int ROW_H = 40;
    private static final int OPTION_ROW_H = 44;
    private static final int PARTICLE_PREVIEW_FRAME_MS = 120;
    /**
     * The search highlight stays at full strength for 2000ms, then fades out over the remaining
     * 700ms.
     */
    private static final long SEARCH_HIGHLIGHT_DURATION_MS = 2700L;
    private static final long SEARCH_HIGHLIGHT_FULL_MS = 2000L;

    private final boolean directSection;
    private final String sectionTitleKey;

    private String selectedCategory = null;
    private int scroll = 0;
    private List<Component> hoveredTooltip = List.of();
    /**
     * Kept in insertion order. currentTextForOption matches entries here by identity, not by
     * equals.
     */
    private final Map<EditBox, OptionEntry> boxOptions = new LinkedHashMap<>();
    /**
     * Keyed by the trimmed particle id. Failed lookups are cached as empty lists, so they are
     * never retried while this screen lives.
     */
    private final Map<String, List<ResourceLocation>> particleTextureCache = new HashMap<>();
    private String highlightedOptionKey = "";
    private long highlightedOptionStartMs = 0L;
    /**
     * Snapshot of one visible option and its current value.
     */
    private record OptionEntry(String fieldName, String categoryKey, String optionKey, Object value) {
        /**
         * Returns a new record. A box registered with the old instance will no longer match it in
         * currentTextForOption.
         */
        OptionEntry withValue(Object newValue) { return new OptionEntry(fieldName, categoryKey, optionKey, newValue); }
    }

    /**
     * One row in the currently selected options list: either an option or a separator.
     */
    private record DisplayRow(OptionEntry option, boolean separator) {
        static DisplayRow option(OptionEntry option) { return new DisplayRow(option, false); }
        static DisplayRow separatorRow() { return new DisplayRow(null, true); }
    }

    private void border(GuiGraphics g, int l, int t, int r, int b, int color) {
        // Draws four 1px lines inside the rectangle. Right and bottom are exclusive, as with fill.
        g.fill(l, t, r, t + 1, color); g.fill(l, b - 1, r, b, color); g.fill(l, t, l + 1, b, color); g.fill(r - 1, t, r, b, color);
    }

    private void renderCategories(GuiGraphics g, int mouseX, int mouseY) {
        int left = screenMargin(), right = width - screenMargin(), top = 78;
        List<String> shownCategories = visibleCategories();
        int visible = Math.max(1, (height - top - 40) / ROW_H);
        int buttonW = Math.min(140, Math.max(72, (right - left) / 3));
        boolean showOpenButton = (right - left) >= 180;
        int labelWidth = Math.max(40, (right - left) - (showOpenButton ? buttonW + 14 : 0));
        for (int i = 0; i < visible && i + scroll < shownCategories.size(); i++) {
            String key = shownCategories.get(i + scroll);
            int y = top + i * ROW_H;

            g.drawString(font, Component.literal(clipToWidth(Component.translatable(key).getString(), labelWidth)), left, y + 4, 0xFFFFFF, false);

            if (canDrawDescription(labelWidth)) {
                g.drawString(font, clip(description(key), Math.max(24, labelWidth / 6)), left, y + 18, 0xB8B8B8, false);
            }
        }
        drawScrollbar(g, shownCategories.size(), visible, right - 4, top, height - 36);
    }

    private void renderOptions(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        String titleKey = directSection ? sectionTitleKey : selectedCategory;
        List<DisplayRow> rows = displayRowsForSelectedCategory();
        int left = screenMargin(), right = width - screenMargin(), top = 76;
        int visible = Math.max(1, (height - top - 42) / OPTION_ROW_H);
        int controlAreaW = optionControlAreaW(left, right);
        int controlX = optionControlX(left, right, controlAreaW);
        int labelWidth = optionLabelWidth(left, controlX);
        for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
            DisplayRow row = rows.get(i + scroll);
            int y = top + i * OPTION_ROW_H;

            if (row.separator()) {
                // A separator is drawn only when the next row is an option that is also on screen.
                // This keeps a lone heading from appearing at the bottom edge.
                boolean hasVisibleAdvancedOptionBelow = (i + 1) < visible
                        && (i + scroll + 1) < rows.size()
                        && !rows.get(i + scroll + 1).separator();
                if (hasVisibleAdvancedOptionBelow && (right - left) >= 160) {
                    drawAdvancedSeparator(g, left, right - 8, y + 10);
                }
                continue;
            }

            OptionEntry option = row.option();
            // The highlight box extends 4px beyond the row on the left and top and stops 5px short
            // of the next row.
            drawSearchResultHighlight(g, option, left - 4, y - 4, right - 8, y + OPTION_ROW_H - 5);

            String title = Component.translatable(option.optionKey()).getString();
            String desc = description(option.optionKey(), title);
            if (labelWidth >= 42) {
                g.drawString(font, Component.literal(clipToWidth(title, labelWidth)), left, y + 3, 0xFFFFFF, false);
                if (canDrawDescription(labelWidth)) {
                    drawWrappedText(g, desc, left, y + 16, labelWidth, 2, 0xB8B8B8);
                }
            }
            // The preview sits 28px left of the edit box. The box is right-aligned inside the
            // control area after reserving 54px for reset plus a 6px gap.
            if (isParticleIdOption(option) && (controlX - left) >= 34 && controlAreaW >= 160) {
                int resetW = controlAreaW >= 146 ? 54 : 0;
                int resetGap = resetW > 0 ? 6 : 0;
                int previewEditW = Math.max(54, controlAreaW - resetW - resetGap);
                int editW = preferredEditWidth(option, option.value(), previewEditW);
                int editX = controlX + Math.max(0, previewEditW - editW);
                drawParticlePreview(g, currentTextForOption(option), editX - 28, y + 6, partialTick);
            }
            // Hovering the label column shows a tooltip. Widgets and open suggestion lists take
            // precedence.
            if (labelWidth >= 42 && mouseX >= left && mouseX <= left + labelWidth && mouseY >= y && mouseY <= y + OPTION_ROW_H - 2
                    && !isMouseOverInteractive(mouseX, mouseY) && !isMouseOverSuggestions(mouseX, mouseY)) {
                // Hovering the description part, below the title line, shows the full description.
                // Hovering the title shows the title.
                if (mouseY >= y + 15 && canDrawDescription(labelWidth)) {
                    if (!desc.isBlank()) hoveredTooltip = tooltipLines(desc, 300); else hoveredTooltip = tooltipLines(title, 260);
                } else {
                    hoveredTooltip = tooltipLines(title, 260);
                }
            }
        }
        drawScrollbar(g, rows.size(), visible, right - 4, top, height - 36);
    }


    private void drawAdvancedSeparator(GuiGraphics g, int left, int right, int y) {
        Component text = Component.translatable("spice_of_life_berry.config.separator.advanced_settings");
        int textW = font.width(text);
        int mid = (left + right) / 2;
        int lineY = y + 4;
        // The line segments stop 8px short of the centred text on each side. They are clamped so
        // they never run past the ends.
        g.fill(left, lineY, Math.max(left, mid - textW / 2 - 8), lineY + 1, 0xFF777777);
        g.fill(Math.min(right, mid + textW / 2 + 8), lineY, right, lineY + 1, 0xFF777777);
        g.drawCenteredString(font, text, mid, y, 0xFFE6D7B7);
    }

    private void drawSearchResultHighlight(GuiGraphics g, OptionEntry option, int left, int top, int right, int bottom) {
        if (option == null || highlightedOptionKey == null || highlightedOptionKey.isBlank()) return;
        if (!highlightedOptionKey.equals(option.optionKey())) return;

        // A negative elapsed time, from the clock going backwards, draws nothing and keeps the
        // highlight pending.
        long elapsed = System.currentTimeMillis() - highlightedOptionStartMs;
        if (elapsed < 0L) return;
        // Clearing the key ends the highlight for every row.
        if (elapsed >= SEARCH_HIGHLIGHT_DURATION_MS) {
            highlightedOptionKey = "";
            highlightedOptionStartMs = 0L;
            return;
        }

        // Example: at 2350ms the scale is 1 - 350/700 = 0.5, giving a border alpha of 105 and a
        // fill alpha of 21.
        double alphaScale = elapsed <= SEARCH_HIGHLIGHT_FULL_MS
                ? 1.0
                : 1.0 - ((elapsed - SEARCH_HIGHLIGHT_FULL_MS) / (double) (SEARCH_HIGHLIGHT_DURATION_MS - SEARCH_HIGHLIGHT_FULL_MS));
        int alpha = Math.max(0, Math.min(210, (int) Math.round(210.0 * alphaScale)));
        int borderColor = (alpha << 24) | 0xFFD37A;
        // The fill uses one fifth of the border alpha, so the row text stays readable.
        int fillColor = (Math.max(0, alpha / 5) << 24) | 0xFFD37A;
        g.fill(left, top, right, bottom, fillColor);
        SettingsUi.border(g, left, top, right, bottom, borderColor);
    }

    /**
     * Prefers the text typed in the row's edit box, so the preview follows unsaved edits. It falls
     * back to the stored value.
     */
    private String currentTextForOption(OptionEntry option) {
        for (Map.Entry<EditBox, OptionEntry> entry : boxOptions.entrySet()) {
            if (entry.getValue() == option) return entry.getKey().getValue();
        }
        return valueText(option.value());
    }

    private void drawParticlePreview(GuiGraphics g, OptionEntry option, int x, int y, float partialTick) {
        drawParticlePreview(g, currentTextForOption(option), x, y, partialTick);
    }

    private void drawParticlePreview(GuiGraphics g, String particleId, int x, int y, float partialTick) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0x88202020);
        border(g, x - 1, y - 1, x + 17, y + 17, 0x99FFFFFF);
        ResourceLocation texture = particlePreviewTexture(particleId);
        if (texture != null) {
            g.blit(texture, x + 1, y + 1, 0.0F, 0.0F, 14, 14, 14, 14);
            return;
        }

        int color = particleFallbackColor(particleId);
        long t = System.currentTimeMillis();
        // Pulses with a 700ms period. The size runs from 4 to 7px.
        float pulse = 0.5F + 0.5F * (float) Math.sin((t % 700L) / 700.0 * Math.PI * 2.0);
        int size = 4 + (int) (pulse * 3.0F);
        int cx = x + 8;
        int cy = y + 8;
        // The drawn square is always an odd width of (size/2)*2+1, so it centres on cx,cy.
        g.fill(cx - size / 2, cy - size / 2, cx + size / 2 + 1, cy + size / 2 + 1, color);
    }

    /**
     * The same id always gets the same colour. Each channel stays between 100 and 227, so the
     * square never goes dark.
     */
    private int particleFallbackColor(String id) {
        int hash = id == null ? 0 : id.hashCode();
        int r = 100 + Math.abs(hash & 0x7F);
        int gg = 100 + Math.abs((hash >> 8) & 0x7F);
        int b = 100 + Math.abs((hash >> 16) & 0x7F);
        return 0xFF000000 | (r << 16) | (gg << 8) | b;
    }



    private ResourceLocation particlePreviewTexture(String particleIdText) {
        String particleId = particleIdText == null ? "" : particleIdText.trim();
        if (particleId.isBlank() || minecraft == null) return null;

        List<ResourceLocation> textures = particleTextureCache.computeIfAbsent(particleId, this::loadParticlePreviewTextures);
        if (textures.isEmpty()) return null;

        // Each frame lasts 120ms, so 4 textures cycle every 480ms.
        int frame = (int) ((System.currentTimeMillis() / PARTICLE_PREVIEW_FRAME_MS) % textures.size());
        return textures.get(frame);
    }

    /**
     * Reads Minecraft particle JSON at runtime and resolves its texture frames to blit paths.
     *
     * <p>Custom or modded particles without resolvable textures simply fall back to colored preview
     * squares instead of failing the config UI.</p>
     */
    private List<ResourceLocation> loadParticlePreviewTextures(String particleIdText) {
        ResourceLocation particleId = ResourceLocation.tryParse(particleIdText);
        if (particleId == null || minecraft == null) return List.of();

        // Example: "minecraft:flame" resolves to "minecraft:particles/flame.json".
        ResourceLocation jsonId = ResourceLocation.fromNamespaceAndPath(
                particleId.getNamespace(),
                "particles/" + particleId.getPath() + ".json");

        try {
            Optional<Resource> resource = minecraft.getResourceManager().getResource(jsonId);
            if (resource.isEmpty()) return List.of();

            try (Reader reader = resource.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray arr = root.getAsJsonArray("textures");
                if (arr == null || arr.size() == 0) return List.of();

                List<ResourceLocation> out = new ArrayList<>();
                for (JsonElement element : arr) {
                    // Non-string and unparsable entries are skipped rather than failing the whole
                    // particle.
                    if (element == null || !element.isJsonPrimitive()) continue;
                    String raw = element.getAsString();
                    ResourceLocation textureId = ResourceLocation.tryParse(raw);
                    if (textureId == null) continue;
                    // Example: texture "minecraft:flame" becomes
                    // "minecraft:textures/particle/flame.png".
                    out.add(ResourceLocation.fromNamespaceAndPath(
                            textureId.getNamespace(),
                            "textures/particle/" + textureId.getPath() + ".png"));
                }
                return out;
            }
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Draws at most maxLines lines, 10px apart, but returns every wrapped line. The wrap width is
     * at least 40px.
     */
    private List<FormattedCharSequence> drawWrappedText(GuiGraphics g, String text, int x, int y, int width, int maxLines, int color) {
        if (text == null || text.isBlank() || maxLines <= 0) return List.of();

        List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(40, width));
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
        return lines;
    }

    private List<Component> tooltipLines(String text, int maxWidth) {
        if (text == null || text.isBlank()) return List.of();

        List<Component> out = new ArrayList<>();
        // Normalises CRLF and lone CR first, so each paragraph splits on "\n" alone.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        for (String paragraph : normalized.split("\n", -1)) {
            // Blank paragraphs become empty spacer lines, except at the very start.
            if (paragraph.isBlank()) {
                if (!out.isEmpty()) out.add(Component.literal(""));
                continue;
            }

            String remaining = paragraph.trim();
            while (!remaining.isEmpty()) {
                String part = font.plainSubstrByWidth(remaining, Math.max(80, maxWidth));
                // The whole remainder fits, or nothing fits. Either way the remainder is emitted
                // as one line so the loop always ends.
                if (part.isBlank() || part.length() >= remaining.length()) {
                    out.add(Component.literal(remaining));
                    break;
                }
                int cut = part.lastIndexOf(' ');
                // Breaks at the last space only when it lies past index 16. Otherwise it hard-cuts
                // to avoid very short lines.
                if (cut > 16) part = part.substring(0, cut);
                out.add(Component.literal(part.trim()));
                remaining = remaining.substring(Math.min(part.length(), remaining.length())).trim();
            }
        }
        return out.isEmpty() ? List.of(Component.literal(text)) : out;
    }

    private String clipToWidth(String text, int width) {
        if (text == null) return "";
        if (font.width(text) <= width) return text;
        // Keeps at least 8px of text before the ellipsis, even on very narrow widths.
        return font.plainSubstrByWidth(text, Math.max(8, width - font.width("…"))) + "…";
    }

    private boolean isMouseOverInteractive(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && widget.isMouseOver(mouseX, mouseY)) return true;
        }
        return false;
    }

    private static String description(String key) { return description(key, ""); }
    /**
     * Component.translatable returns the key itself when no translation exists. That is how a
     * missing ".description" falls through to ".tooltip", and then to "".
     */
    private static String description(String key, String visibleTitle) {
        String descKey = key + ".description";
        String text = Component.translatable(descKey).getString();
        if (!text.equals(descKey)) return cleanDescriptionText(text, visibleTitle);

        String tooltipKey = key + ".tooltip";
        text = Component.translatable(tooltipKey).getString();
        return text.equals(tooltipKey) ? "" : cleanDescriptionText(text, visibleTitle);
    }

    /**
     * Returns "" for text that only restates the title, so such rows show no description and the
     * tooltip falls back to the title.
     */
    private static String cleanDescriptionText(String text, String visibleTitle) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.isBlank()) return "";

        String normalizedText = normalizeDescriptionText(trimmed);
        String normalizedTitle = normalizeDescriptionText(visibleTitle);

        // Comparing normalised forms lets differences that normalizeDescriptionText removes still
        // count as a match.
        if (!normalizedTitle.isBlank() && normalizedText.equals(normalizedTitle)) return "";

        if (!normalizedTitle.isBlank()) {
            String title = visibleTitle == null ? "" : visibleTitle.trim();
            // These are whole-text matches built around the visible title. The prefix list below
            // catches the quoted forms for any title.
            List<String> exactEnglish = List.of(
                    "sets " + title,
                    "turns " + title + " on or off",
                    "toggles " + title + " rule",
                    "toggles the " + title + " rule",
                    "size used by " + title,
                    "sound used for " + title,
                    "particle used for " + title
            );
            for (String candidate : exactEnglish) {
                if (normalizedText.equals(normalizeDescriptionText(candidate))) return "";
            }
        }

        // Prefixes are checked against the lowercased trimmed text, not the normalised form. They
        // must stay lowercase and keep their exact quote characters. Locale.ROOT lowercases the
        // Cyrillic entries as well.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (startsWithAny(lower, List.of(
                "sets “", "sets \"",
                "turns “", "turns \"",
                "toggles “", "toggles \"",
                "toggles the “", "toggles the \"",
                "interface visual setting for “", "interface visual setting for \"",
                "size used by “", "size used by \"",
                "spacing used by “", "spacing used by \"",
                "multiplier or strength value for “", "multiplier or strength value for \"",
                "timing value for “", "timing value for \"",
                "sound used for “", "sound used for \"",
                "particle used for “", "particle used for \"",
                "craving or category rule for “", "craving or category rule for \"",
                "food detection rule for “", "food detection rule for \"",
                "sleep rule for “", "sleep rule for \"",
                "eating speed rule for “", "eating speed rule for \"",
                "opacity for “", "opacity for \"",
                "включает или отключает правило «",
                "настраивает параметр «",
                "визуальная настройка интерфейса: «",
                "размер элемента или группы элементов для настройки «",
                "расстояние между элементами для настройки «",
                "множитель или сила влияния для настройки «",
                "время работы настройки «",
                "звук, который используется для события «",
                "партикл, который используется для события «",
                "правило хотелок или категорий: «",
                "правило определения еды: «",
                "правило сна: «",
                "скорость поедания для настройки «",
                "прозрачность элемента «"
        ))) {
            return "";
        }

        return trimmed;
    }

    private static boolean startsWithAny(String text, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (text.startsWith(prefix)) return true;
        }
        return false;
    }

}
