/*
 * Validates and normalizes the values typed into a food category editor, and writes or reads
 * category JSON files. Each validator trims and checks one input and returns a Result whose
 * message, on success, carries the cleaned value that callers reuse, as saveCategory does with the
 * category id. Failures carry a Russian fallback text plus a translation key and arguments, and
 * component() prefers the key. Saving builds a Gson tree in toJson, then prints it through the
 * recursive appendObject/appendArray pair with two-space indentation instead of Gson's own
 * printer.
 */
package com.zalroza.spiceoflifeberry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CategoryEditorSupport {
    private CategoryEditorSupport() {
    }

    /**
     * Outcome of a validation or file operation; on success message holds the normalized value, on
     * failure message is only the fallback text when no translation key is set.
     */
    public record Result(boolean ok, String message, String translationKey, Object[] args) {
        public static Result ok(String message) { return new Result(true, message, null, new Object[0]); }
        /**
         * Null fallback text becomes "" and null args become an empty array, so component() never
         * passes null arguments to Component.translatable.
         */
        public static Result error(String ru, String key, Object... args) { return new Result(false, ru == null ? "" : ru, key, args == null ? new Object[0] : args); }
        /**
         * Ok results built by ok() have no key and show their message literally, while
         * saveCategory's success result has a key and so shows the translated "saved" text.
         */
        public Component component() {
            return translationKey != null && !translationKey.isBlank() ? Component.translatable(translationKey, args) : Component.literal(message == null ? "" : message);
        }
    }

    /**
     * Null collapses to "", so every validator reports a null input through its "empty" error
     * instead of throwing.
     */
    public static String normalizeId(String raw) {
        if (raw == null) return "";
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lowercasing happens before ResourceLocation.tryParse, so "Minecraft:Bowl" passes as
     * "minecraft:bowl"; tryParse returns null for characters or shapes a resource location
     * rejects.
     */
    public static boolean isValidResourceId(String raw) {
        String id = normalizeId(raw);
        return ResourceLocation.tryParse(id) != null;
    }

    /**
     * Accepts either a bare path or namespace:path but returns only the path, e.g. " Soups " and
     * "minecraft:Soups" both yield "soups", which saveCategory uses as the file name.
     */
    public static Result validateCategoryId(String raw) {
        String id = normalizeId(raw);
        if (id.isEmpty()) {
            return Result.error("ID категории не может быть пустым.", "spice_of_life_berry.editor.error.category_id_empty");
        }
        // A bare id is checked under this mod's namespace so the path alone is validated; an id
        // that already has a colon is checked exactly as given.
        String resourceId = id.contains(":") ? id : "spice_of_life_berry:" + id;
        if (!isValidResourceId(resourceId)) {
            return Result.error("ID категории должен содержать только допустимые символы Minecraft.", "spice_of_life_berry.editor.error.category_id_invalid");
        }
        return Result.ok(id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
    }

    /**
     * Unlike category ids no namespace is added here; a bare "bread" is checked by tryParse, which
     * assumes the minecraft namespace, and is returned as "bread". The error arguments carry the
     * raw, unnormalized input so the user sees what they typed.
     */
    public static Result validateItemId(String raw) {
        String id = normalizeId(raw);
        if (id.isEmpty()) {
            return Result.error("ID предмета не может быть пустым.", "spice_of_life_berry.editor.error.item_id_empty");
        }
        if (!isValidResourceId(id)) {
            return Result.error("Некорректный ID предмета: " + raw + ".", "spice_of_life_berry.editor.error.item_id_invalid", raw);
        }
        return Result.ok(id);
    }

    /**
     * Stored form always starts with "#": "c:foods" becomes "#c:foods", and only the part after
     * the first "#" is checked as a resource location.
     */
    public static Result validateTagId(String raw) {
        String tag = normalizeId(raw);
        if (tag.isEmpty()) {
            return Result.error("ID тега не может быть пустым.", "spice_of_life_berry.editor.error.tag_id_empty");
        }
        if (!tag.startsWith("#")) tag = "#" + tag;
        String withoutHash = tag.substring(1);
        if (!isValidResourceId(withoutHash)) {
            return Result.error("Некорректный ID тега: " + raw + ".", "spice_of_life_berry.editor.error.tag_id_invalid", raw);
        }
        return Result.ok(tag);
    }

    /**
     * The untrimmed text is checked by CategoryMatchRule.isValidEditorRule, but the trimmed text
     * is what the ok result returns.
     */
    public static Result validateMatchRule(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return Result.error("Правило категории не может быть пустым.", "spice_of_life_berry.editor.error.rule_empty");
        }
        if (!CategoryMatchRule.isValidEditorRule(raw)) {
            return Result.error("Некорректное правило. Примеры: returns_item=minecraft:glass_bottle, mod_returns_item=@modid->minecraft:bowl, use_animation=DRINK.", "spice_of_life_berry.editor.error.rule_invalid");
        }
        return Result.ok(raw.trim());
    }

    /**
     * Range is inclusive, so 1 and 64 pass and 0 or 65 fail; the ok message is the number as text,
     * e.g. 16 gives "16".
     */
    public static Result validateStackLimit(int value) {
        if (value < 1 || value > 64) {
            return Result.error("Лимит стака должен быть от 1 до 64.", "spice_of_life_berry.editor.error.stack_limit_range");
        }
        return Result.ok(Integer.toString(value));
    }

    public static Result validateEatTime(double value) {
        // Double.isFinite rejects NaN and both infinities before the range test; 0.0 is rejected
        // and 20.0 is accepted.
        if (!Double.isFinite(value) || value <= 0.0 || value > 20.0) {
            return Result.error("Скорость поедания должна быть больше 0 и не выше 20.0.", "spice_of_life_berry.editor.error.eat_time_range");
        }
        return Result.ok(Double.toString(value));
    }

    /**
     * Blank input is a valid "no color" answer and yields an empty message. Otherwise "ff8800"
     * gains a "#", passes the six-hex-digit pattern and comes back as "#FF8800".
     */
    public static Result validateColor(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isBlank()) return Result.ok("");
        if (!text.startsWith("#")) text = "#" + text;
        if (!text.matches("#[0-9a-fA-F]{6}")) {
            return Result.error("Цвет должен быть в формате #RRGGBB.", "spice_of_life_berry.editor.error.color_format");
        }
        return Result.ok(text.toUpperCase(Locale.ROOT));
    }

    /**
     * The file is named after the validated id with any namespace dropped, so "minecraft:soup"
     * writes soup.json; an existing file of that name is replaced. I/O failures come back as an
     * error Result, not an exception.
     */
    public static Result saveCategory(Path categoriesDir, FoodCategory category) {
        Result id = validateCategoryId(category.id());
        if (!id.ok()) return id;
        try {
            Files.createDirectories(categoriesDir);
            Path file = categoriesDir.resolve(id.message() + ".json");
            // The JSON text is followed by a platform line separator so the file ends with a
            // newline.
            Files.writeString(file, toJson(category) + System.lineSeparator(), StandardCharsets.UTF_8);
            return new Result(true, id.message(), "spice_of_life_berry.editor.category.saved", new Object[]{id.message()});
        } catch (IOException ex) {
            return Result.error("Не удалось сохранить категорию: " + ex.getMessage(), "spice_of_life_berry.editor.error.category_save_failed", ex.getMessage());
        }
    }

    /**
     * Only the id is recovered and validated; the ok message is that id, and the rest of the file
     * is parsed but not checked. Without an "id" field the file name minus ".json" is used.
     */
    public static Result readCategory(Path file) {
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            String id = object.has("id") ? object.get("id").getAsString() : file.getFileName().toString().replaceFirst("\\.json$", "");
            return validateCategoryId(id);
        } catch (JsonSyntaxException | IllegalStateException ex) {
            return Result.error("Ошибка JSON в категории " + file.getFileName() + ": " + ex.getMessage(), "spice_of_life_berry.editor.error.category_json", file.getFileName().toString(), ex.getMessage());
        } catch (IOException ex) {
            return Result.error("Не удалось прочитать категорию " + file.getFileName() + ": " + ex.getMessage(), "spice_of_life_berry.editor.error.category_read_failed", file.getFileName().toString(), ex.getMessage());
        }
    }

    /**
     * Gson's JsonObject keeps insertion order, so the fields appear in the file in the order they
     * are added below.
     */
    private static String toJson(FoodCategory category) {
        JsonObject root = new JsonObject();
        root.addProperty("id", category.id());
        root.addProperty("enabled", category.enabled());

        JsonObject name = new JsonObject();
        Map<String, String> names = category.names();
        if (names != null && !names.isEmpty()) {
            names.forEach((locale, value) -> {
                if (locale != null && !locale.isBlank() && value != null && !value.isBlank()) name.addProperty(locale, value);
            });
        }
        // A category with no usable localized names still gets an en_us name, taken from
        // displayName or, if that is null, the id.
        if (name.size() == 0) name.addProperty("en_us", category.displayName() == null ? category.id() : category.displayName());
        root.add("name", name);

        JsonObject description = new JsonObject();
        Map<String, String> descriptions = category.descriptions();
        if (descriptions != null && !descriptions.isEmpty()) {
            descriptions.forEach((locale, value) -> {
                if (locale != null && !locale.isBlank() && value != null && !value.isBlank()) description.addProperty(locale, value);
            });
        }
        // Same fallback idea for descriptions, but an absent description becomes an empty en_us
        // string.
        if (description.size() == 0) description.addProperty("en_us", category.description() == null ? "" : category.description());
        root.add("description", description);

        root.addProperty("iconItem", category.iconItem());
        if (category.color() != null && !category.color().isBlank()) root.addProperty("color", category.color());
        if (category.maxStackSize() != null) root.addProperty("maxStackSize", category.maxStackSize());
        if (category.eatTimeMultiplier() != null) root.addProperty("eatTimeMultiplier", category.eatTimeMultiplier());

        JsonArray items = new JsonArray();
        for (ResourceLocation item : category.items()) items.add(item.toString());
        root.add("items", items);

        JsonArray tags = new JsonArray();
        // Tags are stored without "#" and gain it only on output; items are written as plain ids.
        for (ResourceLocation tag : category.tags()) tags.add("#" + tag);
        root.add("tags", tags);

        JsonArray matchRules = new JsonArray();
        if (category.matchRules() != null) {
            for (CategoryMatchRule rule : category.matchRules()) {
                if (rule == null) continue;
                JsonObject obj = new JsonObject();
                obj.addProperty("id", rule.id());
                obj.addProperty("enabled", rule.enabled());
                obj.addProperty("type", rule.type());
                if (rule.value() != null && !rule.value().isBlank()) obj.addProperty("value", rule.value());
                // Mod and tag references are written with their "@" and "#" prefixes whether or
                // not the stored value already had one, so "mymod" and "@mymod" both end up as
                // "@mymod".
                if (rule.modId() != null && !rule.modId().isBlank()) obj.addProperty("mod", rule.modId().startsWith("@") ? rule.modId() : "@" + rule.modId());
                if (rule.itemId() != null && !rule.itemId().isBlank()) obj.addProperty("item", rule.itemId());
                if (rule.tagId() != null && !rule.tagId().isBlank()) obj.addProperty("tag", rule.tagId().startsWith("#") ? rule.tagId() : "#" + rule.tagId());
                JsonObject ruleDescription = new JsonObject();
                if (rule.descriptions() != null) {
                    rule.descriptions().forEach((locale, value) -> {
                        if (locale != null && !locale.isBlank() && value != null && !value.isBlank()) ruleDescription.addProperty(locale, value);
                    });
                }
                // A rule's description object is written only when it has at least one non-blank
                // entry, so rules without text have no "description" key.
                if (ruleDescription.size() > 0) obj.add("description", ruleDescription);
                matchRules.add(obj);
            }
        }
        root.add("matchRules", matchRules);

        return pretty(root, 0);
    }

    private static String pretty(JsonObject object, int indent) {
        StringBuilder sb = new StringBuilder();
        appendObject(sb, object, indent);
        return sb.toString();
    }

    /**
     * The opening brace goes right after the key the caller already wrote, children are indented
     * two spaces more, and the closing brace lines up with the parent's indentation.
     */
    private static void appendObject(StringBuilder sb, JsonObject object, int indent) {
        String pad = " ".repeat(indent);
        String childPad = " ".repeat(indent + 2);
        sb.append("{\n");
        int i = 0;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // The comma is written before every entry except the first, so no trailing comma
            // appears.
            if (i++ > 0) sb.append(",\n");
            sb.append(childPad).append('"').append(entry.getKey()).append("\": ");
            if (entry.getValue().isJsonObject()) {
                appendObject(sb, entry.getValue().getAsJsonObject(), indent + 2);
            } else if (entry.getValue().isJsonArray()) {
                appendArray(sb, entry.getValue().getAsJsonArray(), indent + 2);
            } else if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
                sb.append('"').append(escape(entry.getValue().getAsString())).append('"');
            } else {
                // Non-string primitives such as booleans and numbers, and JSON null, print through
                // JsonElement.toString, which needs no escaping.
                sb.append(entry.getValue());
            }
        }
        sb.append('\n').append(pad).append('}');
    }

    private static void appendArray(StringBuilder sb, JsonArray array, int indent) {
        // Empty arrays, such as a category without tags, stay on one line as "[]".
        if (array.isEmpty()) {
            sb.append("[]");
            return;
        }
        String childPad = " ".repeat(indent + 2);
        String pad = " ".repeat(indent);
        sb.append("[\n");
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) sb.append(",\n");
            JsonElement value = array.get(i);
            // Each element gets its own padding first, so a nested object opened here starts on
            // the element's line and its closing brace aligns with that padding.
            sb.append(childPad);
            if (value.isJsonObject()) {
                appendObject(sb, value.getAsJsonObject(), indent + 2);
            } else if (value.isJsonArray()) {
                appendArray(sb, value.getAsJsonArray(), indent + 2);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                sb.append('"').append(escape(value.getAsString())).append('"');
            } else {
                sb.append(value);
            }
        }
        sb.append('\n').append(pad).append(']');
    }

    private static String valueOrFallback(Map<String, String> values, String key, String fallback) {
        if (values == null) return fallback == null ? "" : fallback;
        String value = values.get(key);
        if (value != null && !value.isBlank()) return value;
        return fallback == null ? "" : fallback;
    }

    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for each quote would itself be doubled.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        // Control characters are written as unicode escapes, since JSON strings may not contain them raw.
        StringBuilder sb = new StringBuilder(escaped.length());
        for (char c : escaped.toCharArray()) {
            if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

}
