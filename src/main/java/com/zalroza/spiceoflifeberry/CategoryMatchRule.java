/*
 * Describes one food-category matching rule: a typed condition checked against an ItemStack and
 * its registry id. The condition can be an item id, a tag, a namespace, a substring of the id or
 * path, a crafting remainder, or the use animation. Rules round-trip through a compact
 * "type=value" editor text: fromEditorLine parses it, isValidEditorRule checks it, and
 * toEditorLine writes it back. normalizeType folds aliases into canonical type names first, so
 * parsing, matching and writing all switch on the same keys. Remainder and animation lookups go
 * through reflection and fall back to empty values instead of throwing.
 */
package com.zalroza.spiceoflifeberry;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

/**
 * value holds the raw text after '='. modId, itemId and tagId are filled according to the type,
 * and most checks prefer them, falling back to value through nonBlank.
 */
public record CategoryMatchRule(String id, boolean enabled, String type, String value, String modId, String itemId, String tagId, Map<String, String> descriptions) {
    /**
     * Null description texts become "" because Map.of rejects null values.
     */
    public static CategoryMatchRule disabledExample(String id, String type, String value, String modId, String itemId, String tagId, String en, String ru) {
        return new CategoryMatchRule(id, false, type, value, modId, itemId, tagId, Map.of("en_us", en == null ? "" : en, "ru_ru", ru == null ? "" : ru));
    }

    /**
     * Lookup order is the exact key, then ru_ru for any key starting with "ru", then en_us, then
     * ru_ru, else "". Example: "ru-UA" becomes "ru_ua"; with no entry under that key, a non-blank
     * ru_ru text is returned. A null or blank locale uses FoodCategory.currentLocaleKey().
     */
    public String descriptionFor(String locale) {
        if (descriptions == null || descriptions.isEmpty()) return "";
        String key = locale == null || locale.isBlank() ? FoodCategory.currentLocaleKey() : locale.toLowerCase(Locale.ROOT).replace('-', '_');
        String exact = descriptions.get(key);
        if (exact != null && !exact.isBlank()) return exact;
        if (key.startsWith("ru")) {
            String ru = descriptions.get("ru_ru");
            if (ru != null && !ru.isBlank()) return ru;
        }
        String en = descriptions.get("en_us");
        if (en != null && !en.isBlank()) return en;
        String ru = descriptions.get("ru_ru");
        return ru == null ? "" : ru;
    }

    /**
     * Writes the form fromEditorLine reads back: mod forms always carry '@' and tags always carry
     * '#'. Unknown types write the first non-blank of value, itemId and tagId.
     */
    public String toEditorLine() {
        String t = normalizeType(type);
        return switch (t) {
            case "item" -> "item=" + nonBlank(itemId, value);
            case "tag" -> "tag=" + normalizeTagText(nonBlank(tagId, value));
            case "mod" -> "mod=@" + stripModPrefix(nonBlank(modId, value));
            case "path_contains" -> "path_contains=" + nonBlank(value, "");
            case "id_contains" -> "id_contains=" + nonBlank(value, "");
            case "returns_item" -> "returns_item=" + nonBlank(itemId, value);
            // A missing mod id is written as the placeholder "modid" so the arrow form stays
            // parseable.
            case "mod_returns_item" -> "mod_returns_item=@" + stripModPrefix(nonBlank(modId, "modid")) + "->" + nonBlank(itemId, value);
            // A blank value is written as DRINK, and any value is upper-cased.
            case "use_animation" -> "use_animation=" + nonBlank(value, "DRINK").toUpperCase(Locale.ROOT);
            case "use_sound_contains" -> "use_sound_contains=" + nonBlank(value, "drink");
            default -> t + "=" + nonBlank(value, nonBlank(itemId, nonBlank(tagId, "")));
        };
    }

    public boolean matches(ItemStack stack, ResourceLocation currentItemId) {
        if (!enabled || stack == null || stack.isEmpty() || currentItemId == null) return false;
        String t = normalizeType(type);
        return switch (t) {
            case "item" -> currentItemId.toString().equalsIgnoreCase(nonBlank(itemId, value));
            case "tag" -> matchesTag(stack, nonBlank(tagId, value));
            case "mod" -> currentItemId.getNamespace().equalsIgnoreCase(stripModPrefix(nonBlank(modId, value)));
            // containsIgnoreCase is false for a blank value, so an empty substring rule matches
            // nothing rather than everything.
            case "path_contains" -> containsIgnoreCase(currentItemId.getPath(), value);
            case "id_contains" -> containsIgnoreCase(currentItemId.toString(), value);
            case "returns_item" -> remainingItemId(stack).equalsIgnoreCase(nonBlank(itemId, value));
            case "mod_returns_item" -> currentItemId.getNamespace().equalsIgnoreCase(stripModPrefix(nonBlank(modId, ""))) && remainingItemId(stack).equalsIgnoreCase(nonBlank(itemId, value));
            case "use_animation" -> containsIgnoreCase(useAnimationName(stack), value);
            case "use_sound_contains" -> containsIgnoreCase(useSoundName(stack), value);
            default -> false;
        };
    }

    /**
     * Throws on a null or blank line. Example: "!tag=c:foods/soup" gives enabled false, type tag,
     * value "c:foods/soup" and tagId "#c:foods/soup". The id is "rule_" plus the index, raised to
     * at least 1.
     */
    public static CategoryMatchRule fromEditorLine(String raw, int fallbackIndex) {
        String line = raw == null ? "" : raw.trim();
        if (line.isBlank()) throw new IllegalArgumentException("empty rule");
        boolean enabled = true;
        // A leading '!' marks the rule as disabled
        if (line.startsWith("!")) {
            enabled = false;
            line = line.substring(1).trim();
        }
        String type;
        String value;
        int eq = line.indexOf('=');
        // eq > 0 means a line beginning with '=' is read as a type with no value.
        if (eq > 0) {
            type = normalizeType(line.substring(0, eq));
            value = line.substring(eq + 1).trim();
        } else {
            type = normalizeType(line);
            value = "";
        }
        String mod = "";
        String item = "";
        String tag = "";
        if ("mod_returns_item".equals(type)) {
            // Accepts "@mod->item" or "mod item" separated by comma, semicolon or spaces
            int arrow = value.indexOf("->");
            if (arrow >= 0) {
                mod = stripModPrefix(value.substring(0, arrow));
                item = value.substring(arrow + 2).trim();
            } else {
                // Example: "@mymod, mymod:cup" splits into "@mymod" and "mymod:cup", giving mod
                // "mymod" and item "mymod:cup"; further parts are ignored.
                String[] parts = value.split("[,; ]+");
                if (parts.length > 0) mod = stripModPrefix(parts[0]);
                if (parts.length > 1) item = parts[1];
            }
        } else if ("mod".equals(type)) {
            mod = stripModPrefix(value);
        } else if ("item".equals(type) || "returns_item".equals(type)) {
            item = value;
        } else if ("tag".equals(type)) {
            tag = normalizeTagText(value);
        }
        // Descriptions start as an empty mutable map so they can be filled in later.
        return new CategoryMatchRule("rule_" + Math.max(1, fallbackIndex), enabled, type, value, mod, item, tag, new LinkedHashMap<>());
    }

    /**
     * Parses with index 1, then checks that the fields the type needs are present and, for ids and
     * tags, parseable. Unknown types and any exception from parsing give false.
     */
    public static boolean isValidEditorRule(String raw) {
        try {
            CategoryMatchRule rule = fromEditorLine(raw, 1);
            String t = normalizeType(rule.type());
            if (t.isBlank()) return false;
            if ("item".equals(t) || "returns_item".equals(t)) return ResourceLocation.tryParse(nonBlank(rule.itemId(), rule.value())) != null;
            // The stored '#' is removed before parsing, since tagId always carries it.
            if ("tag".equals(t)) return ResourceLocation.tryParse(stripHash(nonBlank(rule.tagId(), rule.value()))) != null;
            if ("mod".equals(t)) return !stripModPrefix(nonBlank(rule.modId(), rule.value())).isBlank();
            if ("mod_returns_item".equals(t)) return !stripModPrefix(rule.modId()).isBlank() && ResourceLocation.tryParse(rule.itemId()) != null;
            if ("path_contains".equals(t) || "id_contains".equals(t) || "use_animation".equals(t) || "use_sound_contains".equals(t)) return !rule.value().isBlank();
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An unparsable tag text yields false instead of an exception.
     */
    private static boolean matchesTag(ItemStack stack, String tagText) {
        String normalized = stripHash(tagText);
        ResourceLocation tag = ResourceLocation.tryParse(normalized);
        return tag != null && stack.is(TagKey.create(Registries.ITEM, tag));
    }

    /**
     * Tries three sources in order: a no-argument method on the stack, then a method on the item
     * that takes the stack, then a guess from the item path. Returns "" when none gives an answer.
     */
    public static String remainingItemId(ItemStack stack) {
        ItemStack remainder = invokeItemStackMethod(stack, "getCraftingRemainingItem");
        if (remainder != null && !remainder.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(remainder.getItem());
            if (id != null) return id.toString();
        }
        ItemStack itemRemainder = invokeItemMethodReturningStack(stack, "getCraftingRemainingItem");
        if (itemRemainder != null && !itemRemainder.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(itemRemainder.getItem());
            if (id != null) return id.toString();
        }
        // No declared remainder: guess the container from the item's path
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return "";
        String path = id.getPath().toLowerCase(Locale.ROOT);
        // Order matters: "milk_bottle" hits the bottle test before the milk test and maps to the
        // glass bottle, not the bucket.
        if (path.contains("stew") || path.contains("soup") || path.contains("bowl")) return "minecraft:bowl";
        // "steak" is removed first so that it does not count as containing "tea": "beef_steak"
        // becomes "beef_" and falls through, while "green_tea" maps to the glass bottle.
        if (path.contains("bottle") || path.contains("drink") || path.contains("juice") || path.replace("steak", "").contains("tea") || path.contains("coffee") || path.contains("cocktail") || path.contains("smoothie")) return "minecraft:glass_bottle";
        if (path.contains("bucket") || path.contains("milk")) return "minecraft:bucket";
        return "";
    }

    /**
     * getMethod sees only public methods. Any lookup or invocation failure, or a result that is
     * not an ItemStack, falls back to ItemStack.EMPTY instead of throwing.
     */
    private static ItemStack invokeItemStackMethod(ItemStack stack, String name) {
        try {
            Method method = stack.getClass().getMethod(name);
            Object result = method.invoke(stack);
            return result instanceof ItemStack s ? s : ItemStack.EMPTY;
        } catch (Exception ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Looks up a public method taking an ItemStack on the item's runtime class, and falls back to
     * EMPTY on any failure just as the stack-level lookup does.
     */
    private static ItemStack invokeItemMethodReturningStack(ItemStack stack, String name) {
        try {
            Method method = stack.getItem().getClass().getMethod(name, ItemStack.class);
            Object result = method.invoke(stack.getItem(), stack);
            return result instanceof ItemStack s ? s : ItemStack.EMPTY;
        } catch (Exception ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * use_animation rules match substrings of the result's toString text. Failure gives "", so
     * such rules simply do not match.
     */
    private static String useAnimationName(ItemStack stack) {
        try {
            Method method = stack.getClass().getMethod("getUseAnimation");
            Object result = method.invoke(stack);
            return result == null ? "" : result.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * use_sound_contains rules are compared against the use animation name, so a value of "drink"
     * matches an animation whose name contains DRINK.
     */
    private static String useSoundName(ItemStack stack) {
        String animation = useAnimationName(stack);
        if (!animation.isBlank()) return animation;
        return "";
    }

    private static boolean containsIgnoreCase(String haystack, String needle) {
        return haystack != null && needle != null && !needle.isBlank() && haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * Trims, lower-cases and turns '-' and ' ' into '_' before folding aliases. Example: "Mod-Id"
     * becomes "mod_id" and then "mod". Unknown names pass through unchanged and reach the callers'
     * default branches.
     */
    public static String normalizeType(String raw) {
        String t = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (t) {
            case "namespace", "modid", "mod_id" -> "mod";
            case "remainder", "remainder_item", "container", "container_item", "leaves_item", "returns" -> "returns_item";
            case "from_mod_returns", "mod_remainder", "mod_container", "mod_leaves_item" -> "mod_returns_item";
            case "sound", "sound_contains", "eating_sound_contains" -> "use_sound_contains";
            case "animation", "useanim", "use_anim" -> "use_animation";
            case "path", "name_contains" -> "path_contains";
            case "id", "item_id_contains" -> "id_contains";
            default -> t;
        };
    }

    /**
     * Adds '#' only when it is missing; a blank input stays "" rather than becoming a lone "#".
     */
    private static String normalizeTagText(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isBlank()) return "";
        return s.startsWith("#") ? s : "#" + s;
    }

    private static String stripHash(String raw) {
        String s = raw == null ? "" : raw.trim();
        return s.startsWith("#") ? s.substring(1) : s;
    }

    private static String stripModPrefix(String raw) {
        String s = raw == null ? "" : raw.trim();
        return s.startsWith("@") ? s.substring(1) : s;
    }

    /**
     * Never returns null: it gives the trimmed primary if it has text, otherwise the trimmed
     * fallback or "".
     */
    private static String nonBlank(String primary, String fallback) {
        return primary != null && !primary.isBlank() ? primary.trim() : (fallback == null ? "" : fallback.trim());
    }
}
