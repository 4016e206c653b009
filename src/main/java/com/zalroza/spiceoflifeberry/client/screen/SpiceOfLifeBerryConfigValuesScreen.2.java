package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Edits the values of one config type. It keeps a snapshot of the starting values to count changes
 * and to restore them.
 */
public final class SpiceOfLifeBerryConfigValuesScreen extends Screen {
    private record OptionEntry(String fieldName, String categoryKey, String optionKey, Object value) {
        OptionEntry withValue(Object newValue) {
            return new OptionEntry(fieldName, categoryKey, optionKey, newValue);
        }
    }

    private final ModConfig.Type type;

    private final List<OptionEntry> allOptions;
    private Component status = Component.empty();
    private final Map<EditBox, OptionEntry> boxOptions = new LinkedHashMap<>();
    private boolean hasPendingTextChanges = false;
    private int pendingChangedCount = 0;
    private EditBox focusedBox = null;
    private final Map<String, Object> originalValues = new LinkedHashMap<>();

    /**
     * "final" is tested before "checkmark" so a field whose name contains both takes the
     * final-checkmark volume. Results are clamped to 0..2, and a failed config read gives 0.7.
     */
    private float previewSoundVolume(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        try {
            if (field.contains("final")) {
                return (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkSoundVolume.get()));
            }
            if (field.contains("checkmark")) {
                return (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundVolume.get()));
            }
            return (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.desiredFoodSoundVolume.get()));
        } catch (Exception ignored) {
            return 0.7F;
        }
    }

    /**
     * Pitch is clamped to 0.25..2.0, and a failed config read gives 1.0.
     */
    private float previewSoundPitch(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        try {
            if (field.contains("checkmark") || field.contains("final")) {
                return (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundPitch.get()));
            }
            return (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.desiredFoodSoundPitch.get()));
        } catch (Exception ignored) {
            return 1.0F;
        }
    }

    private Component enumDisplay(Object value, int controlW) {
        if (value instanceof Enum<?> e) {
            // The key uses the lowercased enum class name but the constant name as-is, so constant
            // BAR of enum Foo gives "spice_of_life_berry.config.enum.foo.BAR".
            String key = "spice_of_life_berry.config.enum." + e.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) + "." + e.name();
            return Component.translatable(key);
        }
        // The length handed to clip is controlW / 6 with a floor of 8, so a 120-wide control
        // allows 20 and a 30-wide one allows 8.
        return Component.literal(clip(String.valueOf(value), Math.max(8, controlW / 6)));
    }

    private void cycleEnum(ModConfigSpec.EnumValue enumValue) {
        Object current = enumValue.get();
        if (!(current instanceof Enum<?> e)) return;
        Object[] constants = e.getDeclaringClass().getEnumConstants();
        if (constants == null || constants.length == 0) return;
        int index = 0;
        // Constants are matched by identity. If none matches, index stays 0 and the next value is
        // the second constant. The last constant wraps to the first, so with 3 constants index 2
        // goes to 0.
        for (int i = 0; i < constants.length; i++) if (constants[i] == current) index = i;
        enumValue.set(constants[(index + 1) % constants.length]);
    }

    private boolean applyValue(OptionEntry option, String raw) {
        Object value = option.value();
        // A null value is treated as empty text.
        String text = raw == null ? "" : raw.trim();

        try {
            // Blank input resets the option to its default when one can be found. With no default
            // it falls through: numbers then fail to parse, lists become empty and strings become
            // "".
            if (text.isBlank() && value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                Object def = defaultValue(configValue);
                if (def != null) {
                    ((ModConfigSpec.ConfigValue) configValue).set(def);
                    return true;
                }
            }
            if (value instanceof ModConfigSpec.IntValue intValue) {
                intValue.set(Integer.parseInt(text));
            } else if (value instanceof ModConfigSpec.DoubleValue doubleValue) {
                // A comma is accepted as the decimal separator, so "0,5" stores 0.5.
                doubleValue.set(Double.parseDouble(text.replace(',', '.')));
            } else if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                Object current = configValue.get();
                if (current instanceof List<?>) {
                    List<String> list = new ArrayList<>();
                    // Entries are split on commas or newlines, trimmed, and empty ones dropped, so
                    // "a, ,b" stores [a, b]. Text after '=' is kept in each entry.
                    for (String part : text.split("[,\n]")) {
                        String item = part.trim();
                        if (!item.isEmpty()) list.add(item);
                    }
                    ((ModConfigSpec.ConfigValue) configValue).set(list);
                } else if (current instanceof Integer) {
                    ((ModConfigSpec.ConfigValue) configValue).set(Integer.parseInt(text));
                } else if (current instanceof Double) {
                    ((ModConfigSpec.ConfigValue) configValue).set(Double.parseDouble(text.replace(',', '.')));
                } else {
                    ((ModConfigSpec.ConfigValue) configValue).set(text);
                }
            }
            return true;
        } catch (Exception ex) {
            status = Component.translatable("spice_of_life_berry.config.value.invalid");
            return false;
        }
    }

    /**
     * Returns null when the text passes or when the option type is not checked. Blank text always
     * passes because applyValue turns it into a reset.
     */
    private Component validateOptionInput(OptionEntry option, String raw) {
        Object value = option.value();
        if (!(value instanceof ModConfigSpec.ConfigValue<?> configValue)) return null;
        Object current = safeConfigValue(configValue);
        String text = raw == null ? "" : raw.trim();
        if (text.isBlank()) return null;

        if (current instanceof List<?>) {
            return validateListOptionInput(option, text);
        }
        if (current instanceof String) {
            return validateSingleStringOptionInput(option, text);
        }
        return null;
    }

    private Component validateSingleStringOptionInput(OptionEntry option, String text) {
        // The first matching check decides, so a field matching several kinds is validated only as
        // the earliest one.
        if (isSoundIdOption(option)) {
            return validateRegistryValue(text, BuiltInRegistries.SOUND_EVENT, "spice_of_life_berry.config.value.unknown_sound");
        }
        if (isParticleIdOption(option)) {
            return validateRegistryValue(text, BuiltInRegistries.PARTICLE_TYPE, "spice_of_life_berry.config.value.unknown_particle");
        }
        if (isAdvancementIdOption(option)) {
            return validateAdvancementId(text);
        }
        if (isEntityIdOption(option)) {
            return validateRegistryValue(text, BuiltInRegistries.ENTITY_TYPE, "spice_of_life_berry.config.value.unknown_entity");
        }
        if (isCategoryIdOption(option)) {
            return validateCategoryId(text);
        }
        if (isDimensionIdOption(option)) {
            // Dimensions get a syntax check only, with no registry lookup.
            return validateResourceSyntax(text);
        }
        return null;
    }

    private Component validateListOptionInput(OptionEntry option, String text) {
        // The lowercased field name is matched by substring and the first matching branch wins.
        // List fields matching no branch are not checked. Checking stops at the first bad entry.
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        List<String> entries = splitListInput(text);

        for (String entry : entries) {
            Component error = null;
            if (field.contains("fooddetectiontags")) {
                error = validateItemTagId(stripEntryValue(entry));
            } else if (field.contains("forcedfooditems")
                    || field.contains("configuredfoodpool")
                    || field.contains("foodpoolwhitelist")
                    || field.contains("foodpoolblacklist")) {
                error = validateItemId(stripEntryValue(entry));
            } else if (field.contains("foodnutritionoverrides")
                    || field.contains("plantablefoodoverrides")
                    || field.contains("nbtsensitivefoodrules")) {
                error = validateItemOrTagKey(entry);
            } else if (field.contains("foodstacksizeoverrides")
                    || field.contains("foodeattimeoverrides")) {
                error = validateItemKey(entry);
            } else if (field.contains("progressionentityids")) {
                error = validateRegistryValue(stripEntryValue(entry), BuiltInRegistries.ENTITY_TYPE, "spice_of_life_berry.config.value.unknown_entity");
            } else if (field.contains("dimensionruleentries")) {
                error = validateDimensionRuleEntry(entry);
            } else if (field.contains("damagetype")) {
                error = validateResourceSyntax(stripEntryValue(entry));
            } else if (field.contains("advancedhudiconsizeoverrides")
                    || field.contains("advancedinventoryiconsizeoverrides")
                    || field.contains("advancedhudiconspacingoverrides")
                    || field.contains("advancedinventoryiconspacingoverrides")) {
                error = validateCountOverride(entry);
            }

            if (error != null) return error;
        }
        return null;
    }

    private List<String> splitListInput(String text) {
        List<String> out = new ArrayList<>();
        for (String part : text.split("[,\n]")) {
            String entry = part.trim();
            if (!entry.isEmpty()) out.add(entry);
        }
        return out;
    }

    /**
     * Keeps only the part before the first '=', so "minecraft:apple=4" gives "minecraft:apple".
     * Text without '=' is returned whole.
     */
    private String stripEntryValue(String entry) {
        String value = entry == null ? "" : entry.trim();
        int eq = value.indexOf('=');
        if (eq >= 0) value = value.substring(0, eq).trim();
        return value;
    }

    private Component validateItemKey(String entry) {
        return validateItemId(stripEntryValue(entry));
    }

    private Component validateItemOrTagKey(String entry) {
        String key = stripEntryValue(entry);
        if (key.startsWith("#")) return validateItemTagId(key);
        return validateItemId(key);
    }

    /**
     * Expects "count=value", split at the first '=' only. The count must be 1 to 8 and the value
     * must parse as an int with no range check, so "3=12" passes while "9=1" and "3" are rejected.
     */
    private Component validateCountOverride(String entry) {
        String value = entry == null ? "" : entry.trim();
        String[] parts = value.split("=", 2);
        if (parts.length != 2) {
            return Component.translatable("spice_of_life_berry.config.value.invalid_override", value);
        }
        try {
            int count = Integer.parseInt(parts[0].trim());
            Integer.parseInt(parts[1].trim());
            if (count < 1 || count > 8) {
                return Component.translatable("spice_of_life_berry.config.value.invalid_override", value);
            }
        } catch (NumberFormatException ex) {
            return Component.translatable("spice_of_life_berry.config.value.invalid_override", value);
        }
        return null;
    }

    private Component validateDimensionRuleEntry(String entry) {
        // The first '|' part is the dimension, checked for syntax only. Later parts are key=value
        // pairs, and only required/preferred are checked as categories, as in
        // "minecraft:overworld|required=x". Pairs without '=' are skipped. The length is 0 only
        // for input made of nothing but '|'.
        String[] parts = entry.split("\\|");
        if (parts.length == 0) {
            return Component.translatable("spice_of_life_berry.config.value.invalid_registry_entry", entry);
        }
        Component dimension = validateResourceSyntax(parts[0].trim());
        if (dimension != null) return dimension;
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            if (kv.length != 2) continue;
            String key = kv[0].trim().toLowerCase(Locale.ROOT);
            String value = kv[1].trim();
            if (("required".equals(key) || "preferred".equals(key)) && !value.isBlank()) {
                Component category = validateCategoryId(value);
                if (category != null) return category;
            }
        }
        return null;
    }

    /**
     * The id must equal an entry from advancementSuggestions exactly as a string, not just parse.
     */
    private Component validateAdvancementId(String text) {
        Component syntax = validateResourceSyntax(text);
        if (syntax != null) return syntax;
        List<String> known = advancementSuggestions();
        if (!known.contains(text)) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_advancement", text);
        }
        return null;
    }

    private Component validateItemId(String text) {
        String value = text == null ? "" : text.trim();
        // A '#' tag is rejected where a single item is expected.
        if (value.startsWith("#")) return Component.translatable("spice_of_life_berry.config.value.expected_item", value);
        Component syntax = validateResourceSyntax(value);
        if (syntax != null) return syntax;
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.getOptional(id).isPresent()
                ? null
                : Component.translatable("spice_of_life_berry.config.value.unknown_item", value);
    }

    private Component validateItemTagId(String text) {
        String value = text == null ? "" : text.trim();
        // The leading '#' is optional, and tags are compared without it.
        if (value.startsWith("#")) value = value.substring(1).trim();
        Component syntax = validateResourceSyntax(value);
        if (syntax != null) return syntax;
        return itemTagSuggestions().contains(value)
                ? null
                : Component.translatable("spice_of_life_berry.config.value.unknown_tag", value);
    }

    private Component validateCategoryId(String text) {
        String value = text == null ? "" : text.trim();
        // A blank category is accepted.
        if (value.isBlank()) return null;
        return categorySuggestions().contains(value)
                ? null
                : Component.translatable("spice_of_life_berry.config.value.unknown_category", value);
    }

    private <T> Component validateRegistryValue(String text, Registry<T> registry, String translationKey) {
        Component syntax = validateResourceSyntax(text);
        if (syntax != null) return syntax;
        ResourceLocation id = ResourceLocation.tryParse(text);
        return id != null && registry.getOptional(id).isPresent()
                ? null
                : Component.translatable(translationKey, text);
    }

    private Component validateResourceSyntax(String text) {
        String value = text == null ? "" : text.trim();
        // Blank text counts as valid syntax, so every validator built on this accepts blank.
        if (value.isBlank()) return null;
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id == null
                ? Component.translatable("spice_of_life_berry.config.value.invalid_resource_id", value)
                : null;
    }

    private boolean isEntityIdOption(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        return field.contains("entity")
                && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
                && safeConfigValue(configValue) instanceof String;
    }

    private boolean isCategoryIdOption(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        // Fields whose names contain "count" are excluded even when they also contain "category".
        return field.contains("category")
                && !field.contains("count")
                && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
                && safeConfigValue(configValue) instanceof String;
    }

    private boolean isDimensionIdOption(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        return field.contains("dimension")
                && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
                && safeConfigValue(configValue) instanceof String;
    }

    /**
     * Unparsable ids return null here, leaving syntax errors to validateOptionInput. Only parsable
     * ids missing from their registry or list produce a warning.
     */
    private Component registryWarning(OptionEntry option, String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isBlank()) return null;
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null) return null;
        if (isSoundIdOption(option) && BuiltInRegistries.SOUND_EVENT.getOptional(id).isEmpty()) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_sound", text);
        }
        if (isParticleIdOption(option) && BuiltInRegistries.PARTICLE_TYPE.getOptional(id).isEmpty()) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_particle", text);
        }
        if (isAdvancementIdOption(option) && !advancementSuggestions().contains(text)) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_advancement", text);
        }
        return null;
    }

    private String valueText(Object value) {
        try {
            // Non-config entries and failed reads both display as empty text.
            if (!(value instanceof ModConfigSpec.ConfigValue<?> configValue)) return "";
            Object current = configValue.get();
            if (current instanceof List<?> list) {
                // Joined with ", ", which matches how applyValue splits lists, so an untouched
                // list field compares equal to its box text.
                return String.join(", ", list.stream().map(String::valueOf).toList());
            }
            return String.valueOf(current);
        } catch (Exception e) {
            return "";
        }
    }

    private boolean applyFocusedTextOption() {
        if (focusedBox == null) return false;
        OptionEntry option = boxOptions.get(focusedBox);
        if (option == null) return false;
        return applyTextOption(focusedBox, option, true);
    }

    private boolean applyTextOption(EditBox box, OptionEntry option, boolean singleField) {
        String raw = box.getValue();
        Component validation = validateOptionInput(option, raw);
        if (validation != null) {
            status = validation;
            return false;
        }

        String old = valueText(option.value());
        // The comparison is exact and untrimmed. "a,b" against the displayed "a, b" counts as a
        // change and is reapplied.
        if (raw.equals(old)) {
            if (singleField) status = Component.translatable("spice_of_life_berry.config.value.no_change");
            return true;
        }

        if (applyValue(option, raw)) {
            markConfigChanged();
            refreshRuntimeAfterConfigChange();
            hasPendingTextChanges = false;
            if (singleField) {
                status = Component.translatable("spice_of_life_berry.config.value.applied_enter", Component.translatable(option.optionKey()));
            }
            return true;
        }
        return false;
    }

    private void refreshRuntimeAfterConfigChange() {
        // Server-side lists are parsed into caches; reload them so changed values take effect right away.
        if (type == ModConfig.Type.SERVER) {
            // Each reload is guarded separately so one failure does not stop the rest.
            try { FoodCategoryManager.reload(); } catch (Exception ignored) {}
            try { FoodDetectionManager.reload(); } catch (Exception ignored) {}
            try { FoodRulesClientMirror.acceptLocalConfigSnapshot(); } catch (Exception ignored) {}
        }
    }

    private boolean applyVisibleTextOptions() {
        boolean any = false;
        Component warning = null;
        // Unchanged boxes are skipped before validation, so a stored value that would fail
        // validation does not block the others. An invalid box is skipped while the rest are still
        // applied. Only the last warning is kept, and the result is false if any box was invalid.
        for (Map.Entry<EditBox, OptionEntry> entry : List.copyOf(boxOptions.entrySet())) {
            EditBox box = entry.getKey();
            OptionEntry option = entry.getValue();
            String raw = box.getValue();
            String old = valueText(option.value());
            if (raw.equals(old)) continue;
            Component validation = validateOptionInput(option, raw);
            if (validation != null) {
                warning = validation;
                continue;
            }
            if (applyValue(option, raw)) any = true;
        }
        if (any) {
            markConfigChanged();
            refreshRuntimeAfterConfigChange();
            // A warning takes precedence over the changed-count message in the status.
            status = warning != null ? warning : Component.translatable("spice_of_life_berry.config.value.changed_many", pendingChangedCount);
            hasPendingTextChanges = false;
        } else if (warning != null) {
            status = warning;
        }
        return warning == null;
    }

    private void resetCurrentCategory() {
        boolean any = false;
        for (OptionEntry option : allOptionsForSelectedCategory()) {
            // |= rather than || so every option in the category is reset, not just up to the first
            // success.
            any |= resetOption(option);
        }
        if (any) {
            markConfigChanged();
            status = Component.translatable("spice_of_life_berry.config.value.reset_section");
            // Rebuilds the widgets so the boxes show the restored defaults.
            init();
        } else {
            status = Component.translatable("spice_of_life_berry.config.value.reset_failed");
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean resetOption(OptionEntry option) {
        Object value = option.value();
        if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
            Object def = defaultValue(configValue);
            if (def == null) return false;
            try {
                ((ModConfigSpec.ConfigValue) configValue).set(def);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Tries getDefault first, then defaultValue. The first one that exists and can be invoked
     * wins, and null means neither worked.
     */
    private Object defaultValue(Object configValue) {
        for (String methodName : List.of("getDefault", "defaultValue")) {
            try {
                Method method = configValue.getClass().getMethod(methodName);
                return method.invoke(configValue);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * The snapshot is keyed by field name, so a repeated field name keeps its last value. The
     * changed count restarts at 0.
     */
    private void captureOriginalValues() {
        originalValues.clear();
        for (OptionEntry option : allOptions) {
            originalValues.put(option.fieldName(), copyCurrentValue(option.value()));
        }
        pendingChangedCount = 0;
    }

    private Object copyCurrentValue(Object value) {
        if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
            try {
                return copyValue(configValue.get());
            } catch (Exception ignored) {
                // A failed read is recorded as null.
                return null;
            }
        }
        return copyValue(value);
    }

    private Object copyValue(Object value) {
        // Lists are copied so later edits to the live list do not alter the snapshot. Other values
        // are kept as they are.
        if (value instanceof List<?> list) return new ArrayList<>(list);
        return value;
    }

    /**
     * Compares every option against the snapshot, so a value changed and then changed back is no
     * longer counted.
     */
    private int computeChangedCount() {
        int count = 0;
        for (OptionEntry option : allOptions) {
            Object oldValue = originalValues.get(option.fieldName());
            Object current = copyCurrentValue(option.value());
            if (!Objects.equals(oldValue, current)) count++;
        }
        return count;
    }

    private void markConfigChanged() {
        // The count is recomputed from the snapshot each time rather than incremented.
        pendingChangedCount = computeChangedCount();
        if (pendingChangedCount > 0) {
            status = Component.translatable("spice_of_life_berry.config.value.changed_many", pendingChangedCount);
        } else {
            status = Component.empty();
        }
    }

    private void restoreOriginalValues() {
        for (OptionEntry option : allOptions) {
            if (!(option.value() instanceof ModConfigSpec.ConfigValue<?> configValue)) continue;
            if (!originalValues.containsKey(option.fieldName())) continue;
            try {
                ((ModConfigSpec.ConfigValue) configValue).set(copyValue(originalValues.get(option.fieldName())));
            } catch (Exception ignored) {
            }
        }
        pendingChangedCount = 0;
        hasPendingTextChanges = false;
    }

}
