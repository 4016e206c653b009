/*
 * Immutable food category: items, tags, stack and eating-time tweaks, localized names and
 * descriptions, match rules and an optional colour. The canonical constructor copies the
 * collections and normalizes the colour. The shorter constructors fill the missing parts with
 * defaults and a null colour. To find display text, the code first tries a translation key, then a
 * locale map with Russian and English fallbacks, then the plain fields. The current locale comes
 * from the game client by reflection when it can be reached, and otherwise from the JVM default.
 */
package com.zalroza.spiceoflifeberry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record FoodCategory(
        String id,
        boolean enabled,
        String displayName,
        String description,
        String iconItem,
        List<ResourceLocation> items,
        List<ResourceLocation> tags,
        Integer maxStackSize,
        Double eatTimeMultiplier,
        Map<String, String> names,
        Map<String, String> descriptions,
        List<CategoryMatchRule> matchRules,
        String color
) {
    /**
     * Null collections become empty. copyOf makes unmodifiable copies and rejects null elements,
     * keys or values.
     */
    public FoodCategory {
        items = items == null ? List.of() : List.copyOf(items);
        tags = tags == null ? List.of() : List.copyOf(tags);
        names = names == null ? Map.of() : Map.copyOf(names);
        descriptions = descriptions == null ? Map.of() : Map.copyOf(descriptions);
        matchRules = matchRules == null ? List.of() : List.copyOf(matchRules);
        // An invalid colour is stored as null.
        color = normalizeColor(color);
    }

    public FoodCategory(
            String id,
            boolean enabled,
            String displayName,
            String description,
            String iconItem,
            List<ResourceLocation> items,
            List<ResourceLocation> tags,
            Integer maxStackSize,
            Double eatTimeMultiplier
    ) {
        // Both locales get the same text; a null display name uses the id and a null description
        // becomes empty.
        this(id, enabled, displayName, description, iconItem, items, tags, maxStackSize, eatTimeMultiplier,
                Map.of("en_us", displayName == null ? id : displayName, "ru_ru", displayName == null ? id : displayName),
                Map.of("en_us", description == null ? "" : description, "ru_ru", description == null ? "" : description),
                List.of(), null);
    }

    public FoodCategory(
            String id,
            boolean enabled,
            String displayName,
            String description,
            String iconItem,
            List<ResourceLocation> items,
            List<ResourceLocation> tags,
            Integer maxStackSize,
            Double eatTimeMultiplier,
            Map<String, String> names,
            Map<String, String> descriptions
    ) {
        this(id, enabled, displayName, description, iconItem, items, tags, maxStackSize, eatTimeMultiplier,
                names, descriptions, List.of(), null);
    }

    public FoodCategory(
            String id,
            boolean enabled,
            String displayName,
            String description,
            String iconItem,
            List<ResourceLocation> items,
            List<ResourceLocation> tags,
            Integer maxStackSize,
            Double eatTimeMultiplier,
            Map<String, String> names,
            Map<String, String> descriptions,
            List<CategoryMatchRule> matchRules
    ) {
        this(id, enabled, displayName, description, iconItem, items, tags, maxStackSize, eatTimeMultiplier,
                names, descriptions, matchRules, null);
    }

    /**
     * "ff8800" becomes "#FF8800"; three-digit forms such as "#abc" and non-hex text give null.
     */
    private static String normalizeColor(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        if (text.isBlank()) return null;
        if (!text.startsWith("#")) text = "#" + text;
        if (!text.matches("#[0-9a-fA-F]{6}")) return null;
        return text.toUpperCase(java.util.Locale.ROOT);
    }

    public String completionId() {
        return "category:" + id;
    }

    /**
     * Order: translation, the names map for the locale, then displayName, or the id when that is
     * blank.
     */
    public String displayNameFor(String locale) {
        String key = "spice_of_life_berry.category." + id + ".name";
        String translated = translateIfPresent(key);
        if (!translated.isBlank()) {
            return translated;
        }
        return localized(names, locale, displayName == null || displayName.isBlank() ? id : displayName);
    }

    public String descriptionFor(String locale) {
        String key = "spice_of_life_berry.category." + id + ".description";
        String translated = translateIfPresent(key);
        if (!translated.isBlank()) {
            return translated;
        }
        return localized(descriptions, locale, description == null ? "" : description);
    }

    /**
     * getString returns the key itself when no translation exists, so a result equal to the key
     * means missing. Any exception also gives "".
     */
    private static String translateIfPresent(String key) {
        try {
            String value = Component.translatable(key).getString();
            return value.equals(key) ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A JVM locale such as "ru_RU" becomes "ru_ru", and "de_DE" becomes "de_de". An empty locale
     * string falls back to "en_us".
     */
    public static String currentLocaleKey() {
        String minecraftLocale = minecraftClientLocaleKey();
        if (!minecraftLocale.isBlank()) {
            return normalizeLocaleKey(minecraftLocale);
        }
        String locale = Locale.getDefault().toString();
        return normalizeLocaleKey(locale.isBlank() ? "en_us" : locale);
    }

    /**
     * Any "ru" or "en" prefix collapses to the one supported variant; other values are only
     * lowercased with '-' turned into '_'.
     */
    private static String normalizeLocaleKey(String raw) {
        String locale = raw == null ? "" : raw.toLowerCase(Locale.ROOT).replace('-', '_');
        if (locale.startsWith("ru")) return "ru_ru";
        if (locale.startsWith("en")) return "en_us";
        return locale.isBlank() ? "en_us" : locale;
    }

    /**
     * The client class is looked up by name, so where it is absent the lookup fails and "" is
     * returned instead of an error.
     */
    private static String minecraftClientLocaleKey() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            if (minecraft == null) return "";
            Object languageManager = minecraftClass.getMethod("getLanguageManager").invoke(minecraft);
            if (languageManager == null) return "";
            Object selected = languageManager.getClass().getMethod("getSelected").invoke(languageManager);
            return selected == null ? "" : selected.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * For locale "ru" there is no exact key, so the "ru" prefix picks "ru_ru". For "de_de" with
     * only English and Russian entries, "en_us" is returned. Blank entries are skipped, and an
     * empty map gives the fallback.
     */
    private static String localized(Map<String, String> values, String locale, String fallback) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        // An explicit locale is only lowercased, not collapsed like currentLocaleKey; a blank one
        // uses the current locale.
        String key = locale == null || locale.isBlank() ? currentLocaleKey() : locale.toLowerCase(Locale.ROOT).replace('-', '_');
        String exact = values.get(key);
        if (exact != null && !exact.isBlank()) {
            return exact;
        }
        if (key.startsWith("ru")) {
            String ru = values.get("ru_ru");
            if (ru != null && !ru.isBlank()) return ru;
        }
        if (key.startsWith("en")) {
            String en = values.get("en_us");
            if (en != null && !en.isBlank()) return en;
        }
        String en = values.get("en_us");
        if (en != null && !en.isBlank()) return en;
        String ru = values.get("ru_ru");
        if (ru != null && !ru.isBlank()) return ru;
        return fallback;
    }
}
