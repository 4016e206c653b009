package com.zalroza.spiceoflifeberry.client.screen;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Searchable config editor screen for one config type or section.
 */
public final class SpiceOfLifeBerryConfigValuesScreen extends Screen {

    private final ModConfig.Type type;
    private final ModConfigSpec spec;

    private final List<OptionEntry> allOptions;
    private final List<String> categories;
    private final List<String> scopeCategoryKeys;
    private final List<String> scopeFieldNames;
    private final boolean directSection;

    private String selectedCategory = null;
    private Component status = Component.empty();
    private List<Component> hoveredTooltip = List.of();

    private final Map<EditBox, OptionEntry> boxOptions = new LinkedHashMap<>();
    private EditBox focusedBox = null;
    private EditBox searchBox = null;
    private String searchQuery = "";
    private List<String> suggestions = List.of();
    private int suggestionIndex = 0;
    private int suggestionScroll = 0;
    private final Map<String, Object> originalValues = new LinkedHashMap<>();

    private record OptionEntry(String fieldName, String categoryKey, String optionKey, Object value) {
        OptionEntry withValue(Object newValue) {
            return new OptionEntry(fieldName, categoryKey, optionKey, newValue);
        }
    }

    private record DisplayRow(OptionEntry option, boolean separator) {
        static DisplayRow option(OptionEntry option) { return new DisplayRow(option, false); }
        static DisplayRow separatorRow() { return new DisplayRow(null, true); }
    }

    /**
     * Save failures are ignored, so a failed write still runs the reloads below and the screen
     * stays open.
     */
    private void saveSpec() {
        try { spec.save(); } catch (Exception ignored) { }

        // Server config changes reload the food rules right away and refresh the client mirror.
        if (type == ModConfig.Type.SERVER) {
            try { FoodCategoryManager.reload(); } catch (Exception ignored) { }
            try { FoodDetectionManager.reload(); } catch (Exception ignored) { }
            FoodRulesClientMirror.acceptLocalConfigSnapshot();
        }
    }

    private List<UnsavedChangesScreen.ChangeLine> buildUnsavedChangeLines() {
        List<UnsavedChangesScreen.ChangeLine> out = new ArrayList<>();
        for (OptionEntry e : allOptions) {
            // A field with no recorded original reads as null, so any non-null current value for
            // it counts as a change.
            Object oldValue = originalValues.get(e.fieldName());
            // Comparing a copy keeps the check consistent with how the originals were stored.
            // Objects.equals treats two nulls as unchanged.
            Object current = copyCurrentValue(e.value());
            if (!Objects.equals(oldValue, current)) {
                out.add(new UnsavedChangesScreen.ChangeLine(
                        Component.translatable(e.categoryKey()),
                        Component.translatable(e.optionKey()),
                        Component.literal(formatChangeValue(oldValue)),
                        Component.literal(formatChangeValue(current))
                ));
            }
        }
        return out;
    }

    private String formatChangeValue(Object value) {
        // Lists show as comma-separated items, for example [a, b] becomes "a, b". Null falls
        // through to String.valueOf and shows as "null".
        if (value instanceof List<?> list) {
            return String.join(", ", list.stream().map(String::valueOf).toList());
        }
        if (value instanceof Boolean b) {
            return Component.translatable(b ? "spice_of_life_berry.config.value.on" : "spice_of_life_berry.config.value.off").getString();
        }
        return String.valueOf(value);
    }

    private List<OptionEntry> optionsForSelectedCategory() {
        List<OptionEntry> out = new ArrayList<>();
        for (OptionEntry e : allOptions) {
            if (!optionInScope(e)) continue;
            if (!optionAllowedInMode(e)) continue;
            boolean selected = directSection || e.categoryKey().equals(selectedCategory);
            if (!selected) continue;
            if (!matchesSearch(e)) continue;
            out.add(e);
        }
        return out;
    }

    /**
     * Same filter as optionsForSelectedCategory but without the search query, so it covers the
     * whole section even while a search narrows the list.
     */
    private List<OptionEntry> allOptionsForSelectedCategory() {
        List<OptionEntry> out = new ArrayList<>();
        for (OptionEntry e : allOptions) {
            if (optionInScope(e) && optionAllowedInMode(e) && (directSection || e.categoryKey().equals(selectedCategory))) out.add(e);
        }
        return out;
    }

    /**
     * Lists the matching options of the selected category, with the advanced ones placed
     * after a separator row.
     */
    private List<DisplayRow> displayRowsForSelectedCategory() {
        List<OptionEntry> main = new ArrayList<>();
        List<OptionEntry> advanced = new ArrayList<>();
        for (OptionEntry e : optionsForSelectedCategory()) {
            if (isAdvancedDisplayOption(e)) advanced.add(e);
            else main.add(e);
        }

        // A separator is added only when both groups are non-empty, so the list never starts with
        // a separator and never shows one alone.
        List<DisplayRow> rows = new ArrayList<>();
        for (OptionEntry e : main) rows.add(DisplayRow.option(e));

        if (!advanced.isEmpty()) {
            if (!rows.isEmpty()) rows.add(DisplayRow.separatorRow());
            for (OptionEntry e : advanced) rows.add(DisplayRow.option(e));
        }

        return rows;
    }

    private boolean isAdvancedDisplayOption(OptionEntry option) {
        if (option == null) return false;
        return "spice_of_life_berry.config.category.advanced_icon_layout".equals(option.categoryKey()) || isAdvancedOnlyOption(option.fieldName());
    }

    private List<String> visibleCategories() {
        // A blank query returns the categories list itself, not a copy.
        if (searchQuery == null || searchQuery.isBlank()) return categories;
        List<String> out = new ArrayList<>();
        // A category stays visible if its own key or title matches, or if any in-scope, non-hidden
        // option inside it matches the query.
        for (String key : categories) {
            if (matchesSearch(key, Component.translatable(key).getString())) {
                out.add(key);
                continue;
            }
            for (OptionEntry e : allOptions) {
                if (!optionInScope(e) || !optionAllowedInMode(e)) continue;
                if (e.categoryKey().equals(key) && matchesSearch(e)) {
                    out.add(key);
                    break;
                }
            }
        }
        return out;
    }

    private boolean optionInScope(OptionEntry option) {
        return optionInScope(option, scopeCategoryKeys, scopeFieldNames);
    }

    /** True when the currently loaded config has at least one option visible for the requested section. */
    public static boolean sectionHasVisibleOptions(ModConfig.Type type, List<String> categoryKeys, List<String> fieldNames) {
        // A null type is treated as having options, so a caller never hides a section just because
        // it has no type.
        if (type == null) return true;
        // Every type other than CLIENT reads the SERVER config object.
        Object configObject = type == ModConfig.Type.CLIENT ? SpiceOfLifeBerryConfig.CLIENT : SpiceOfLifeBerryConfig.SERVER;
        List<String> categories = categoryKeys == null ? List.of() : categoryKeys;
        List<String> fields = fieldNames == null ? List.of() : fieldNames;
        for (OptionEntry option : buildExistingOptions(configObject)) {
            if (optionInScope(option, categories, fields) && optionAllowedInMode(option)) return true;
        }
        return false;
    }

    private static boolean optionInScope(OptionEntry option, List<String> categoryKeys, List<String> fieldNames) {
        if (option == null) return false;
        List<String> categories = categoryKeys == null ? List.of() : categoryKeys;
        List<String> fields = fieldNames == null ? List.of() : fieldNames;
        // Field names take priority over categories. With fields ["cloudOpacity"] and categories
        // ["x"], only cloudOpacity is in scope, whatever its category. When both lists are empty,
        // every option is in scope.
        if (!fields.isEmpty()) return fields.contains(option.fieldName());
        if (!categories.isEmpty()) return categories.contains(option.categoryKey());
        return true;
    }

    /**
     * Options that are always hidden never appear in the Settings list.
     */
    private static boolean optionAllowedInMode(OptionEntry option) {
        if (option == null) return false;
        String field = option.fieldName();
        return !isAlwaysHiddenOption(field);
    }

    private static boolean isAlwaysHiddenOption(String field) {
        // A null field name counts as hidden, so entries without a field never show.
        return field == null || List.of(
                "hudIconSizeOne", "hudIconSizeTwo", "hudIconSizeThree", "hudIconSizeFour",
                "inventoryIconSizeOne", "inventoryIconSizeTwo", "inventoryIconSizeThree", "inventoryIconSizeFour",
                "hudIconSizeFiveSix", "hudIconSizeSevenEight", "hudIconSizeFiveOrSix", "hudIconSizeSevenOrEight",
                "inventoryIconSizeFiveSix", "inventoryIconSizeSevenEight", "inventoryIconSizeFiveOrSix", "inventoryIconSizeSevenOrEight",
                "dimensionRulesEnabled", "dimensionRuleEntries",
                "postDragonPassiveHungerMultiplier", "endBeforeProgressPassiveHungerMultiplier",
                "progressionUnlockMode", "progressionAdvancementId", "progressionEntityIds", "announceProgressionUnlock", "progressionUnlockMessage",
                "netherForceCategory", "netherForcedCategoryId", "netherForceFoodFromCategory",
                "forcedFoodItems", "foodPoolWhitelist", "foodPoolBlacklist", "foodNutritionOverrides", "foodStackSizeOverrides", "foodEatTimeOverrides", "nbtSensitiveFoodRules",
                "desiredFoodParticleStyle", "desiredFoodSoundStyle",
                "lastAppliedPresetId", "presetsIntroSeen"
        ).contains(field);
    }

    private boolean isAdvancedOnlyOption(String field) {
        if (field == null) return false;
        // Fields prefixed "advanced" always count as advanced.
        if (field.startsWith("advanced")) return true;

        String f = field.toLowerCase(Locale.ROOT);
        // Options that always stay in the main list.
        if (List.of(
                "enabled", "enableHudCloud", "enableInventoryCloud", "enableHudItems", "enableInventoryItems", "cloudOpacity",
                "enableFractionalHunger", "plantableFoodUsesFractionalNutrition", "plantableFoodOverrides",
                "hungerDrainMode", "removeVanillaSaturation", "passiveFoodLossPerDay", "passiveExhaustionMultiplier", "actionExhaustionMultiplier",
                "cravingsAffectActionExhaustion", "naturalRegenExhaustionPerHeal",
                "beginnerGraceDays", "damageHungerEnabled", "elytraMultiplier", "elytraFireworkMultiplier",
                "enableBoatRowingSlowdown", "boatMinSpeedAtZeroHunger", "enableSwimmingSlowdown", "swimmingMinSpeedAtZeroHunger",
                "boatSlowdownAffectsAcceleration", "boatSlowdownAffectsMaxSpeed", "boatSlowdownOnIce",
                "minRegenMultiplierAtZeroHunger", "maxRegenMultiplierAtFullHunger", "disableNaturalRegenAtZeroHunger",
                "postEatingRegenBoostEnabled",
                "baseSleepHungerLossPercent", "minHungerAfterGoodSleep", "enableSleepDebt",
                "deathHungerEnabled", "respawnFoodLevel", "fullHungerHealingEnabled",
                "cravingMode", "cravingRefreshMode", "cravingFoodCount", "randomDailyCravingCountEnabled",
                "foodPoolMode", "configuredFoodPool",
                "ingredientCravingUnlocksEnabled", "directFoodDiscoveryUnlocksEnabled", "mobDropIngredientUnlocksEnabled", "itemCravingUnlocksEnabled",
                "requireCookedCravingFood", "excludeNegativeEffectCravingFoods", "cravingDifficultyProfile",
                "streakCustomRewardsEnabled",
                "enableFoodStackLimits", "defaultUncategorizedFoodStackSize", "enableFoodEatTimeMultipliers",
                "hungerEffectReworkEnabled", "hungerPotionBrewingEnabled", "nauseaPotionBrewingEnabled", "hungerPotionWitchThrowsEnabled",
                "enableStarvation", "starvationClearMode", "clearStarvationOnDeath",
                "appleSkinCompatibilityEnabled", "appleSkinShowSolBerryNutrition", "appleSkinHideSaturation",
                "enableSolBerryFoodTooltip", "requireShiftForFoodTooltip",
                "hudScale", "inventoryScale", "hudOffsetX", "hudOffsetY", "inventoryOffsetX", "inventoryOffsetY",
                "enableCategoryMiniCloud", "showCategoryMiniCloudBackground",
                "hudAnimationsEnabled", "hudIdleAnimationEnabled", "hudIconDisappearAnimationEnabled", "hudSmoothRelayoutEnabled",
                "desiredFoodParticlesEnabled", "desiredFoodSoundsEnabled",
                "checkmarkAnimationVisualEnabled", "finalCheckmarkEnabled", "checkmarkAnimationSoundEnabled"
        ).contains(field)) return false;

        // Naming heuristic: field names with tuning-style words count as advanced.
        if (f.contains("override") || f.contains("rules") || f.contains("entries") || f.contains("whitelist") || f.contains("blacklist")) return true;
        // All checks from here on are plain substring tests on the lowercased name, so a word only
        // needs to appear anywhere in the field name.
        if (f.contains("multiplier") || f.contains("percent") || f.contains("threshold") || f.contains("amplifier")) return true;
        if (f.contains("duration") || f.contains("interval") || f.contains("seconds") || f.contains("ticks") || f.contains("delay")) return true;
        if (f.contains("min") || f.contains("max") || f.contains("minimum") || f.contains("maximum")) return true;
        if (f.contains("sound") || f.contains("particle") || f.contains("pitch") || f.contains("volume") || f.contains("radius")) return true;
        if (f.contains("offset") || f.contains("spacing") || f.contains("size") || f.contains("opacity") || f.contains("scale")) return true;
        // Any digit anywhere in the name also makes the field advanced.
        if (f.contains("level1") || f.contains("level2") || f.contains("level3") || f.matches(".*\\d.*")) return true;
        return false;
    }

    private boolean matchesSearch(OptionEntry option) {
        if (searchQuery == null || searchQuery.isBlank()) return true;
        // An option matches on its key, its translated title or its field name. It also matches
        // when its category matches, so searching a category name lists all of that category's
        // options.
        return matchesSearch(option.optionKey(), Component.translatable(option.optionKey()).getString(), option.fieldName())
                || matchesSearch(option.categoryKey(), Component.translatable(option.categoryKey()).getString());
    }

    private boolean matchesSearch(String key, String title, String... extraNames) {
        // Matching ignores case (Locale.ROOT) and surrounding spaces. It is a substring test, so
        // "hud" matches "hudScale".
        String q = searchQuery == null ? "" : searchQuery.toLowerCase(Locale.ROOT).trim();
        if (q.isBlank()) return true;
        if (key != null && key.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (title != null && title.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (extraNames != null) {
            for (String name : extraNames) {
                if (name != null && name.toLowerCase(Locale.ROOT).contains(q)) return true;
            }
        }
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(g, width, height);
        drawContentBackdrops(g);
        // Backgrounds draw before the widgets. Title, status and row text draw after them, pushed
        // to z 80 so they sit on top.
        super.render(g, mouseX, mouseY, partialTick);

        g.pose().pushPose(); g.pose().translate(0, 0, 80);

        SettingsUi.drawTitleBar(g, font, title, width);

        // The tooltip is cleared every frame and refilled by the row renderers below, so it never
        // carries over from a previous frame.
        hoveredTooltip = List.of();

        if (selectedCategory == null) renderCategories(g, mouseX, mouseY);
        else renderOptions(g, mouseX, mouseY, partialTick);

        if (!status.getString().isBlank()) g.drawCenteredString(font, status, width / 2, height - 42, 0xFFFFD37A);

        g.pose().popPose();

        // Suggestions and tooltips draw above the widgets.
        renderSuggestions(g, mouseX, mouseY);
        // No tooltip shows while the cursor is over the suggestion popup or an interactive
        // control.
        if (!hoveredTooltip.isEmpty() && !isMouseOverSuggestions(mouseX, mouseY) && !isMouseOverInteractive(mouseX, mouseY)) g.renderComponentTooltip(font, hoveredTooltip, mouseX, mouseY);
    }

    private void drawContentBackdrops(GuiGraphics g) {
        int left = 20;
        int right = width - 20;
        int top = 60;
        int bottom = height - 34;
        SettingsUi.drawPanel(g, left, top, right, bottom);

        if (selectedCategory != null) drawOptionRowBackdrops(g, left + 8, right - 8, 76, bottom);
        else drawCategoryRowBackdrops(g, left + 8, right - 8, 78, bottom);
    }

    private void drawOptionRowBackdrops(GuiGraphics g, int left, int right, int viewportTop, int viewportBottom) {
    }

    private void drawCategoryRowBackdrops(GuiGraphics g, int left, int right, int viewportTop, int viewportBottom) {
    }

    /**
     * Renders the autocomplete popup for the focused EditBox when it has suggestions.
     */
    private void renderSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        // The same geometry helpers are used in isMouseOverSuggestions. Both must change together,
        // or hover and clicks will miss the drawn popup.
        if (focusedBox == null || suggestions.isEmpty()) return;
        OptionEntry option = boxOptions.get(focusedBox);
        boolean soundList = option != null && isSoundIdOption(option);
        boolean particleList = option != null && isParticleIdOption(option);

        int rowH = 20;
        int visible = visibleSuggestionRows(rowH);
        // Keeps scrolling within range. With 12 suggestions and 5 visible rows, the scroll stays
        // between 0 and 7.
        suggestionScroll = clamp(suggestionScroll, 0, Math.max(0, suggestions.size() - visible));

        int x = suggestionX(soundList || particleList);
        int y = suggestionY(visible, rowH);
        int w = suggestionWidth(soundList || particleList);

        g.pose().pushPose();
        // High Z keeps the dropdown above the widgets.
        g.pose().translate(0, 0, 500);
        SettingsUi.drawPopupPanel(g, x, y, x + w, y + visible * rowH + 4);

        for (int i = 0; i < visible; i++) {
            int idx = suggestionScroll + i;
            if (idx >= suggestions.size()) break;
            int rowY = y + 2 + i * rowH;
            String suggestion = suggestions.get(idx);
            // The hover band runs from rowY-1 to rowY+rowH-1, matching the highlight fill below.
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= rowY - 1 && mouseY <= rowY + rowH - 1;
            if (idx == suggestionIndex || hovered) {
                g.fill(x + 1, rowY - 1, x + w - 1, rowY + rowH - 1, 0x55335588);
            }

            int textX = x + 6;
            if (soundList) {
                // Sound entries get a 16px play button at the left, and their text starts after it
                // at x+25. Particle previews use the same indent.
                g.fill(x + 4, rowY + 1, x + 20, rowY + 17, 0xFF5A3D35);
                border(g, x + 4, rowY + 1, x + 20, rowY + 17, 0xCCFFFFFF);
                g.drawCenteredString(font, Component.literal("\u25b6"), x + 12, rowY + 5, 0xFFFFFF);
                textX = x + 4 + 21;
            } else if (particleList) {
                drawParticlePreview(g, suggestion, x + 5, rowY + 2, 0.0F);
                textX = x + 5 + 20;
            }
            g.drawString(font, suggestion, textX, rowY + 5, 0xFFFFFF, false);
        }

        // The scrollbar appears only when some suggestions are off-screen.
        if (suggestions.size() > visible) {
            drawSuggestionScrollbar(g, suggestions.size(), visible, x + w - 5, y + 2, y + visible * rowH + 2);
        }
        g.pose().popPose();
    }

    private boolean isMouseOverSuggestions(double mouseX, double mouseY) {
        if (focusedBox == null || suggestions.isEmpty()) return false;
        int rowH = 20;
        int visible = visibleSuggestionRows(rowH);
        OptionEntry option = boxOptions.get(focusedBox);
        boolean wide = option != null && (isSoundIdOption(option) || isParticleIdOption(option));
        int x = suggestionX(wide);
        int y = suggestionY(visible, rowH);
        int w = suggestionWidth(wide);
        // The popup height includes the 4px padding that drawPopupPanel adds.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + visible * rowH + 4;
    }

    /**
     * True when the cursor is over the search box or any option EditBox.
     */
    private boolean isMouseOverAnyTextInput(double mouseX, double mouseY) {
        if (searchBox != null && searchBox.isMouseOver(mouseX, mouseY)) return true;
        for (EditBox box : boxOptions.keySet()) {
            if (box.isMouseOver(mouseX, mouseY)) return true;
        }
        return false;
    }

    private void clearSuggestions() {
        suggestions = List.of();
        suggestionIndex = 0;
        suggestionScroll = 0;
    }

    private int visibleSuggestionRows(int rowH) {
        if (focusedBox == null || suggestions.isEmpty()) return 0;
        // At least 3 rows, even on a short screen, and never more than there are suggestions. At
        // height 240 this allows (240-60)/20 = 9 rows.
        int maxBySpace = Math.max(3, (height - 60) / Math.max(1, rowH));
        return Math.min(maxBySpace, suggestions.size());
    }

    private int suggestionY(int visible, int rowH) {
        // Requires focusedBox to be non-null. The callers check this first. The popup opens 2px
        // below the box.
        int y = focusedBox.getY() + focusedBox.getHeight() + 2;
        // Flips above the box when the bottom would pass height-30, but never above y=30. For a
        // box at y=200 with 5 rows on a 240-high screen, the bottom would be 322, so y becomes
        // 200-104 = 96.
        if (y + visible * rowH + 4 > height - 30) y = Math.max(30, focusedBox.getY() - visible * rowH - 4);
        return y;
    }

    private int suggestionWidth(boolean wide) {
        if (focusedBox == null) return 0;
        // At least as wide as the box. Sound and particle lists need 330px for their icons; other
        // lists need 260px.
        int wanted = Math.max(focusedBox.getWidth(), wide ? 330 : 260);
        // Capped to the screen width minus 16, but never narrower than 80.
        return Math.min(wanted, Math.max(80, width - 16));
    }

    private int suggestionX(boolean wide) {
        if (focusedBox == null) return 0;
        int w = suggestionWidth(wide);
        int x = focusedBox.getX();
        // Shifted left to keep an 8px right margin, but never placed left of x=8.
        if (x + w > width - 8) x = Math.max(8, width - 8 - w);
        return x;
    }

}
