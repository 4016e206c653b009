package com.zalroza.spiceoflifeberry.client.screen;
import com.zalroza.spiceoflifeberry.FoodCategory;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class SpiceOfLifeBerryConfigValuesScreen extends Screen {
    /**
     * Immutable, so withValue returns a copy holding the new value.
     */
    private record OptionEntry(String fieldName, String categoryKey, String optionKey, Object value) {
        OptionEntry withValue(Object newValue) { return new OptionEntry(fieldName, categoryKey, optionKey, newValue); }
    }

    private final Screen parent;
    private final boolean directSection;
    private String selectedCategory = null;
    private int scroll = 0;
    /**
     * Insertion-ordered, so iteration follows the order the boxes were added.
     */
    private final Map<EditBox, OptionEntry> boxOptions = new LinkedHashMap<>();
    private int pendingChangedCount = 0;
    private EditBox focusedBox = null;
    private List<String> suggestions = List.of();
    private int suggestionIndex = 0;
    private int suggestionScroll = 0;

    /**
     * Null gives "". Otherwise the text is lowercased, quote marks are dropped and each run of
     * non-letters and non-digits becomes one space. For example, "Don’t Eat!" becomes "don t eat".
     */
    private static String normalizeDescriptionText(String text) {
        if (text == null) return "";
        return text.toLowerCase(Locale.ROOT)
                .replace('“', ' ')
                .replace('”', ' ')
                .replace('«', ' ')
                .replace('»', ' ')
                .replace('"', ' ')
                .replace('’', '\'')
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }
    private void drawScrollbar(GuiGraphics g, int total, int visible, int x, int y, int h) {
        if (total <= visible) return;
        int trackH = Math.max(1, h - y);
        SettingsUi.drawScrollbar(g, x, y, h, total, visible, scroll);
    }

    private void drawSuggestionScrollbar(GuiGraphics g, int total, int visible, int x, int y, int h) {
        if (total <= visible) return;
        int trackH = Math.max(1, h - y);
        SettingsUi.drawScrollbar(g, x, y, h, total, visible, suggestionScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        if (isMouseOverSuggestions(mouseX, mouseY)) {
            int rowH = 20;
            int visible = visibleSuggestionRows(rowH);
            // Each wheel notch moves exactly one row, whatever its magnitude.
            suggestionScroll = clamp(suggestionScroll - (int) Math.signum(amountY), 0, Math.max(0, suggestions.size() - visible));
            return true;
        }
        // Category list rows are 40 px tall and start at y=78. For example, height 240 gives
        // (240-78-40)/40 = 3 visible rows.
        int visible = selectedCategory == null ? Math.max(1, (height - 78 - 40) / 40) : Math.max(1, (height - 76 - 42) / 44);
        int total = selectedCategory == null ? visibleCategories().size() : displayRowsForSelectedCategory().size();
        // Scrolling is refused while any visible box holds text that cannot be applied; the event
        // is still consumed so nothing else scrolls.
        if (!applyVisibleTextOptions()) return true;
        scroll = clamp(scroll - (int) Math.signum(amountY), 0, Math.max(0, total - visible));
        init();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (focusedBox != null && !suggestions.isEmpty()) {
            // The window scrolls down one row once the highlight passes its bottom edge.
            if (keyCode == 264) { suggestionIndex = clamp(suggestionIndex + 1, 0, suggestions.size() - 1); if (suggestionIndex >= suggestionScroll + visibleSuggestionRows(20)) suggestionScroll++; return true; }
            if (keyCode == 265) { suggestionIndex = clamp(suggestionIndex - 1, 0, suggestions.size() - 1); if (suggestionIndex < suggestionScroll) suggestionScroll = suggestionIndex; return true; }
            if (keyCode == 258) { applySuggestion(); return true; }
            // The suggestion is inserted first, then the box's text is committed.
            if (keyCode == 257 || keyCode == 335) { applySuggestion(); applyFocusedTextOption(); return true; }
        }
        if ((keyCode == 257 || keyCode == 335) && focusedBox != null) { applyFocusedTextOption(); return true; }
        // In a direct section, going back closes the screen. Otherwise it returns to the category
        // list at the top.
        if (keyCode == 256 && selectedCategory != null) {
            if (directSection) onClose();
            else { selectedCategory = null; scroll = 0; init(); }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // On the category list, a left click not on a widget maps y to a row index offset by
        // scroll.
        if (button == 0 && selectedCategory == null && !isMouseOverInteractive(mouseX, mouseY)) {
            int top = 78;
            int row = (int) ((mouseY - top) / 40.0);
            List<String> shownCategories = visibleCategories();
            if (row >= 0 && row < Math.max(1, (height - top - 40) / 40)) {
                int idx = scroll + row;
                if (idx >= 0 && idx < shownCategories.size()) { openCategoryFromSearch(shownCategories.get(idx)); return true; }
            }
        }
        if (button == 0 && isMouseOverSuggestions(mouseX, mouseY)) {
            int rowH = 20;
            int visible = visibleSuggestionRows(rowH);
            int y = suggestionY(visible, rowH);
            // The 2 px offset matches the popup's top padding before the first row.
            int idx = (int) ((mouseY - y - 2.0) / rowH) + suggestionScroll;
            if (idx >= 0 && idx < suggestions.size()) {
                suggestionIndex = idx;
                OptionEntry option = boxOptions.get(focusedBox);
                String suggestion = suggestions.get(idx);
                // For sound options, x from 4 to 22 inside a row plays the sound instead of
                // inserting the text.
                int localX = (int) mouseX - suggestionX(option != null && (isSoundIdOption(option) || isParticleIdOption(option)));
                if (option != null && isSoundIdOption(option) && localX >= 4 && localX <= 22) { playSoundText(suggestion, option); return true; }
                applySuggestion(suggestion);
                return true;
            }
            return true;
        }
        EditBox previousFocused = focusedBox;
        // This is taken before the click is dispatched. A left click that lands on no text input
        // closes the suggestions and drops focus below.
        boolean clickedOutsideSuggestionInputs = button == 0 && !isMouseOverAnyTextInput(mouseX, mouseY);
        // A click away from the focused box first tries to commit its text. If that fails, focus
        // is forced back and the click is swallowed, so the user cannot leave a rejected value
        // behind.
        if (button == 0 && previousFocused != null && !previousFocused.isMouseOver(mouseX, mouseY)) {
            OptionEntry previousOption = boxOptions.get(previousFocused);
            if (previousOption != null && !applyTextOption(previousFocused, previousOption, true)) {
                previousFocused.setFocused(true);
                this.setFocused(previousFocused);
                focusedBox = previousFocused;
                rebuildSuggestionsForFocusedBox();
                return true;
            }
        }
        // Focus is read back from the boxes after the superclass handles the click, because the
        // click may have focused a different box.
        boolean result = super.mouseClicked(mouseX, mouseY, button);
        focusedBox = null;
        for (EditBox box : boxOptions.keySet()) if (box.isFocused()) { focusedBox = box; break; }
        if (clickedOutsideSuggestionInputs) {
            if (focusedBox != null) focusedBox.setFocused(false);
            this.setFocused(null);
            focusedBox = null;
            clearSuggestions();
            return result;
        }
        if (focusedBox != previousFocused) {
            suggestionIndex = 0;
            suggestionScroll = 0;
        }
        rebuildSuggestionsForFocusedBox();
        return result;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        boolean result = super.charTyped(codePoint, modifiers);
        rebuildSuggestionsForFocusedBox();
        return result;
    }

    private void rebuildSuggestionsForFocusedBox() {
        if (focusedBox == null) { suggestions = List.of(); suggestionIndex = 0; suggestionScroll = 0; return; }
        OptionEntry option = boxOptions.get(focusedBox);
        // Numeric options never show suggestions.
        if (option == null || isNumericValue(option.value())) { suggestions = List.of(); suggestionIndex = 0; suggestionScroll = 0; return; }
        suggestions = buildSuggestions(option, focusedBox.getValue());
        // Index and scroll are clamped again because the new list may be shorter.
        suggestionIndex = clamp(suggestionIndex, 0, Math.max(0, suggestions.size() - 1));
        suggestionScroll = clamp(suggestionScroll, 0, Math.max(0, suggestions.size() - visibleSuggestionRows(20)));
    }

    private void applySuggestion() {
        if (focusedBox == null || suggestions.isEmpty()) return;
        String suggestion = suggestions.get(clamp(suggestionIndex, 0, suggestions.size() - 1));
        applySuggestion(suggestion);
    }

    private void applySuggestion(String suggestion) {
        if (focusedBox == null || suggestion == null || suggestion.isBlank()) return;
        String text = focusedBox.getValue();
        // Only the last comma- or newline-separated entry is replaced, and earlier entries are
        // kept. For example, "a, b, mi" with suggestion "minecraft:x" becomes "a, b, minecraft:x".
        int comma = Math.max(text.lastIndexOf(','), text.lastIndexOf('\n'));
        String prefix = comma >= 0 ? text.substring(0, comma + 1) + " " : "";
        focusedBox.setValue(prefix + suggestion);
        focusedBox.setCursorPosition(focusedBox.getValue().length());
        suggestions = List.of();
    }

    private List<String> buildSuggestions(OptionEntry option, String raw) {
        Object configValue = option.value();
        if (!(configValue instanceof ModConfigSpec.ConfigValue<?> config)) return List.of();
        Object current = config.get();
        if (!(current instanceof String) && !(current instanceof List<?>)) return List.of();
        String key = option.fieldName().toLowerCase(Locale.ROOT);
        String q = raw == null ? "" : raw.trim();
        // Suggestions filter on the entry currently being typed, not on the whole list.
        int comma = Math.max(q.lastIndexOf(','), q.lastIndexOf('\n'));
        if (comma >= 0) q = q.substring(comma + 1).trim();
        List<String> values = new ArrayList<>();
        // The order of checks matters. A tag field or a leading "#" gives tags before any key-name
        // match, and a leading "@" gives namespaces. A key holding "category" together with
        // "count" is excluded, and item ids are the last resort.
        boolean wantsTags = key.contains("tag") || q.startsWith("#");
        boolean wantsMods = q.startsWith("@");
        boolean wantsItems = key.contains("forcedfooditems") || key.contains("foodnutritionoverrides") || key.contains("foodstacksizeoverrides") || key.contains("foodeattimeoverrides") || key.endsWith("items");
        if (wantsTags) values.addAll(itemTagSuggestions());
        else if (wantsMods) values.addAll(modSuggestions());
        else if (key.contains("advancement")) values.addAll(advancementSuggestions());
        else if (key.contains("dimension")) values.addAll(dimensionSuggestions());
        else if (key.contains("sound")) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.keySet()));
        else if (key.contains("particle")) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.keySet()));
        else if (key.contains("category") && ! key.contains("count")) values.addAll(categorySuggestions());
        else if (key.contains("entity")) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.keySet()));
        else if (wantsItems) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet()));
        else return List.of();
        return rankSuggestions(values, q);
    }

    private List<String> rankSuggestions(List<String> values, String q) {
        String needle = q.toLowerCase(Locale.ROOT);
        // Duplicates are dropped. A query starting with "#" also matches tag ids written without
        // "#". Results sort by rank, then alphabetically.
        return values.stream()
                .distinct()
                .filter(v -> needle.isBlank() || v.toLowerCase(Locale.ROOT).contains(needle) || (needle.startsWith("#") && v.toLowerCase(Locale.ROOT).contains(needle.substring(1))))
                .sorted(Comparator.comparingInt((String v) -> rank(v, needle)).thenComparing(Comparator.naturalOrder()))
                .toList();
    }

    /**
     * Rank 0 is an exact match, 1 is a prefix match and 2 is anything else. A blank query ranks
     * everything 2, so the order is purely alphabetical.
     */
    private int rank(String value, String q) {
        if (q == null || q.isBlank()) return 2;
        String v = value.toLowerCase(Locale.ROOT);
        String n = (q.startsWith("#") || q.startsWith("@")) ? q.substring(1) : q;
        if (v.equals(n) || v.equals("#" + n)) return 0;
        if (v.startsWith(n) || v.startsWith("#" + n)) return 1;
        return 2;
    }

    private List<String> itemTagSuggestions() {
        List<String> out = new ArrayList<>();
        try {
            // Any failure while listing tags leaves an empty or partial list instead of breaking
            // the screen.
            for (net.minecraft.tags.TagKey<Item> tag : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagNames().toList()) out.add(tag.location().toString());
        } catch (Exception ignored) {}
        return out;
    }

    private List<String> modSuggestions() {
        List<String> out = new ArrayList<>();
        // Each namespace is listed once, sorted.
        for (net.minecraft.resources.ResourceLocation id : net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet())
            if (!out.contains(id.getNamespace())) out.add(id.getNamespace());
        out.sort(String::compareTo);
        return out;
    }

    private List<String> advancementSuggestions() {
        List<String> out = new ArrayList<>();
        try {
            var mc = Minecraft.getInstance();
            Object connection = mc == null ? null : mc.getConnection();
            if (connection != null) {
                // The advancement list is read by reflection. Any failure is swallowed and falls
                // through to the fixed fallback ids.
                Object advancements = connection.getClass().getMethod("getAdvancements").invoke(connection);
                Object all = advancements.getClass().getMethod("getAllAdvancements").invoke(advancements);
                if (all instanceof Iterable<?> iterable) {
                    for (Object holder : iterable) {
                        try {
                            Object id = holder.getClass().getMethod("id").invoke(holder);
                            if (id != null) out.add(id.toString());
                        } catch (ReflectiveOperationException ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
        // Used when there is no connection or nothing could be read.
        if (out.isEmpty()) { out.add("minecraft:story/mine_stone"); out.add("minecraft:nether/root"); out.add("minecraft:end/kill_dragon"); }
        return out;
    }

    private List<String> dimensionSuggestions() {
        return List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    }

    private List<String> categorySuggestions() {
        List<String> out = new ArrayList<>();
        try {
            FoodCategoryManager.ensureLoaded();
            for (FoodCategory category : FoodCategoryManager.all()) out.add(category.id());
        } catch (Exception ignored) {}
        return out;
    }

    private List<String> registryKeys(Iterable<net.minecraft.resources.ResourceLocation> ids) {
        List<String> out = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : ids) out.add(id.toString());
        return out;
    }

    @Override
    public void onClose() {
        // Closing stays blocked while any visible text is invalid.
        if (!applyVisibleTextOptions()) return;
        markConfigChanged();
        // Pending changes go through a confirmation screen. Saving recaptures the originals so a
        // later close sees no changes, and discarding restores them.
        if (pendingChangedCount > 0 && minecraft != null) {
            int count = pendingChangedCount;
            minecraft.setScreen(new UnsavedChangesScreen(
                    this,
                    Component.translatable("spice_of_life_berry.config.unsaved.message", count),
                    buildUnsavedChangeLines(),
                    () -> { saveSpec(); captureOriginalValues(); if (minecraft != null) minecraft.setScreen(parent); },
                    () -> { restoreOriginalValues(); if (minecraft != null) minecraft.setScreen(parent); }
            ));
            return;
        }
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
