package com.zalroza.spiceoflifeberry.client.screen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class SpiceOfLifeBerryConfigValuesScreen extends Screen {

    private final List<String> categories;

    /**
     * Null lists count as empty, and an empty list matches nothing. An option is kept when its
     * category or its field name is listed, so the result can hold repeated tokens, such as one
     * category key for every option in it.
     */
    public static List<String> searchTokensFor(List<String> categoryKeys, List<String> fieldNames) {
        List<String> tokens = new ArrayList<>();
        List<String> categories = categoryKeys == null ? List.of() : categoryKeys;
        List<String> fields = fieldNames == null ? List.of() : fieldNames;
        for (OptionEntry option : buildOptions()) {
            boolean categoryMatches = !categories.isEmpty() && categories.contains(option.categoryKey());
            boolean fieldMatches = !fields.isEmpty() && fields.contains(option.fieldName());
            if (!categoryMatches && !fieldMatches) {
                continue;
            }

            tokens.add(option.fieldName());
            tokens.add(option.categoryKey());
            tokens.add(option.optionKey());
            // Both raw keys and their translated names are added, so a search can hit either the
            // key text or the localized label.
            tokens.add(Component.translatable(option.categoryKey()).getString());
            tokens.add(Component.translatable(option.optionKey()).getString());
        }
        return tokens;
    }

    private static List<OptionEntry> buildExistingOptions(Object configObject) {
        // Keyed by field name in insertion order. A repeated field name replaces the earlier value
        // but keeps the first position.
        Map<String, OptionEntry> out = new LinkedHashMap<>();
        for (OptionEntry option : buildOptions()) {
            if (isEditorOnlyFoodOption(option.fieldName())) {
                continue;
            }
            try {
                // getField finds public fields only, including inherited ones. Non-public fields
                // end up in the skip below.
                Field field = configObject.getClass().getField(option.fieldName());
                Object value = field.get(configObject);
                // Options whose field holds anything other than a ModConfigSpec.ConfigValue are
                // left out.
                if (value instanceof ModConfigSpec.ConfigValue<?>) {
                    out.put(option.fieldName(), option.withValue(value));
                }
            } catch (ReflectiveOperationException ignored) {
                // The config object has no such public field; skip the option.
            }
        }
        return new ArrayList<>(out.values());
    }

    private static boolean isEditorOnlyFoodOption(String fieldName) {
        // A null name is never editor-only. Matching is exact and case-sensitive against the field
        // names.
        return fieldName != null && List.of(
                "foodDetectionTags",
                "forcedFoodItems",
                "manualFoodItemsCanBeEaten",
                "foodNutritionOverrides",
                "foodStackSizeOverrides",
                "foodEatTimeOverrides",
                "nbtSensitiveFoodRules",
                "dimensionRulesEnabled",
                "dimensionRuleEntries",
                "netherForceCategory",
                "netherForcedCategoryId",
                "netherForceFoodFromCategory",
                "hudOffsetX",
                "hudOffsetY",
                "inventoryOffsetX",
                "inventoryOffsetY",
                "hudScale",
                "inventoryScale",
                "hudCloudSizeMultiplier",
                "inventoryCloudSizeMultiplier",
                "hudItemSizeMultiplier",
                "inventoryItemSizeMultiplier",
                "baseHudIconSize",
                "hudIconSizeReductionPerExtraItem",
                "minHudIconSize",
                "baseInventoryIconSize",
                "inventoryIconSizeReductionPerExtraItem",
                "minInventoryIconSize",
                "baseHudIconSpacing",
                "hudSpacingReductionWhenManyItems",
                "minHudIconSpacing",
                "baseInventoryIconSpacing",
                "inventorySpacingReductionWhenManyItems",
                "minInventoryIconSpacing",
                "advancedHudIconSizeOverrides",
                "advancedInventoryIconSizeOverrides",
                "advancedHudIconSpacingOverrides",
                "advancedInventoryIconSpacingOverrides",
                "hudIconSpacing",
                "inventoryIconSpacing",
                "hudRowSpacing",
                "inventoryRowSpacing",
                "hudItemsXOffset",
                "hudItemsYOffset",
                "inventoryItemsXOffset",
                "inventoryItemsYOffset",
                "inventoryStreakXOffset",
                "inventoryStreakYOffset",
                "inventoryStreakScale",
                "inventoryStreakSpacing",
                "hudCategoryOffsetX",
                "hudCategoryOffsetY",
                "hudCategoryIconOffsetX",
                "hudCategoryIconOffsetY",
                "inventoryCategoryOffsetX",
                "inventoryCategoryOffsetY",
                "inventoryCategoryIconOffsetX",
                "inventoryCategoryIconOffsetY",
                "categoryMiniCloudScale",
                "categoryMiniCloudSizeMultiplier",
                "categoryMiniIconSizeMultiplier",
                "hudCategoryMiniCloudSizeMultiplier",
                "hudCategoryMiniIconSizeMultiplier",
                "inventoryCategoryMiniCloudSizeMultiplier",
                "inventoryCategoryMiniIconSizeMultiplier",
                "categoryMiniCloudOpacity",
                "hudIconSizeOne",
                "hudIconSizeTwo",
                "hudIconSizeThree",
                "hudIconSizeFour",
                "hudIconSizeFiveSix",
                "hudIconSizeSevenEight",
                "hudIconSizeFiveOrSix",
                "hudIconSizeSevenOrEight",
                "inventoryIconSizeOne",
                "inventoryIconSizeTwo",
                "inventoryIconSizeThree",
                "inventoryIconSizeFour",
                "inventoryIconSizeFiveSix",
                "inventoryIconSizeSevenEight",
                "inventoryIconSizeFiveOrSix",
                "inventoryIconSizeSevenOrEight"
        ).contains(fieldName);
    }

    private static void add(List<OptionEntry> out, String fieldName, String categoryKey, String optionKey) {
        // The value stays null until withValue attaches the config value.
        out.add(new OptionEntry(fieldName, categoryKey, optionKey, null));
    }

    /**
     * For example, clamp(15, 0, 10) is 10. If min is greater than max, min is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Shortens the string to at most max characters, ending it with an ellipsis when cut.
    private static String clip(String s, int max) {
        // For example, clip("abcdef", 4) gives "abc…", four characters in all. With max 0 or
        // below, a non-empty string becomes the ellipsis alone.
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * This record never changes. withValue returns a new entry rather than setting the value.
     */
    private record OptionEntry(String fieldName, String categoryKey, String optionKey, Object value) {
        OptionEntry withValue(Object newValue) {
            return new OptionEntry(fieldName, categoryKey, optionKey, newValue);
        }
    }

    /**
     * Separator rows carry a null option, so check separator before reading option.
     */
    private record DisplayRow(OptionEntry option, boolean separator) {
        static DisplayRow option(OptionEntry option) {
            return new DisplayRow(option, false);
        }

        static DisplayRow separatorRow() {
            return new DisplayRow(null, true);
        }
    }

}
