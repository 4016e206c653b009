/*
 * Loads food category definitions from JSON files in the game's config folder into a shared,
 * id-keyed map and answers which categories an item stack belongs to. reload() first writes any
 * built-in default files that are absent, then reads every .json file in name order through
 * loadOne(), which uses the JSON helpers lower down to build each FoodCategory. If nothing usable
 * comes out, an in-memory watery category is registered instead. Membership is decided by
 * contains(), which checks explicit items, name-based fallback rules for the built-in ids, item
 * tags and then match rules. Most public methods are synchronized on the class and call
 * ensureLoaded(), so the first query triggers loading; categoriesContainingIfLoaded() never loads,
 * and syncSnapshotEntries() flattens the map into tab-separated text lines.
 */
package com.zalroza.spiceoflifeberry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Holds only static state; the private constructor below keeps it from being instantiated.
 */
public final class FoodCategoryManager {
    /**
     * Keyed by category id and holds only enabled categories. Because it is a LinkedHashMap,
     * iteration follows the order in which each id was first put, so after a reload it follows
     * sorted file names.
     */
    private static final Map<String, FoodCategory> CATEGORIES = new LinkedHashMap<>();
    /**
     * Set at the start of reload(), so it stays true even when loading throws, and ensureLoaded()
     * will not retry. Calling reload() directly is the only way to read the files again.
     */
    private static boolean loaded;

    private FoodCategoryManager() {
    }

    public static synchronized void reload() {
        // Clearing first means categories from deleted, disabled or now-broken files do not linger
        // from the previous load.
        CATEGORIES.clear();
        // Set before any file work so that ensureLoaded() and the synchronized readers do not
        // start another load, even if this one fails partway.
        loaded = true;

        // Resolves to <config>/spice_of_life_berry/categories under the loader's config directory.
        Path dir = FMLPaths.CONFIGDIR.get()
                .resolve("spice_of_life_berry")
                .resolve("categories");

        try {
            // Does nothing if the folder already exists, and it must run before the default files
            // are written into it.
            Files.createDirectories(dir);

            // Each default is written only when its file is absent, so user edits are never
            // overwritten, while a deleted default file comes back on the next reload.
            writeDefaultIfMissing(dir.resolve("watery.json"), defaultWateryJson());
            writeDefaultIfMissing(dir.resolve("grain.json"), defaultGrainJson());
            writeDefaultIfMissing(dir.resolve("heavy_meat.json"), defaultHeavyMeatJson());
            // Arguments are id, English name, Russian name, English description, Russian
            // description, icon item and then any number of tag strings.
            writeDefaultIfMissing(dir.resolve("fruits.json"), defaultSimpleCategoryJson(
                    "fruits", "Fruits", "Фрукты", "Fruit and fruit-based food.",
                    "Фрукты и еда на основе фруктов.", "minecraft:apple",
                    "#c:foods/fruits", "#c:fruits", "#forge:fruits"
            ));
            writeDefaultIfMissing(dir.resolve("vegetables.json"), defaultSimpleCategoryJson(
                    "vegetables", "Vegetables", "Овощи", "Vegetables and plant-based food.",
                    "Овощи и растительная еда.", "minecraft:carrot",
                    "#c:foods/vegetables", "#c:vegetables", "#forge:vegetables"
            ));
            writeDefaultIfMissing(dir.resolve("fish.json"), defaultSimpleCategoryJson(
                    "fish", "Fish Food", "Рыбная еда", "Fish and seafood meals.",
                    "Рыба и морская еда.", "minecraft:cooked_cod",
                    "#c:foods/fishes", "#c:foods/fish", "#forge:foods/fish"
            ));
            writeDefaultIfMissing(dir.resolve("soups.json"), defaultSimpleCategoryJson(
                    "soups", "Soups", "Супы", "Soup, stew and bowl meals.",
                    "Супы, рагу и еда в мисках.", "minecraft:mushroom_stew",
                    "#c:foods/soup", "#c:foods/soups", "#forge:foods/soup"
            ));
            writeDefaultIfMissing(dir.resolve("drinks.json"), defaultSimpleCategoryJson(
                    "drinks", "Drinks", "Напитки", "Drinkable foods and bottle-based meals.",
                    "Напитки и еда из бутылок.", "minecraft:honey_bottle",
                    "#c:foods/drink", "#c:foods/drinks", "#forge:foods/drink"
            ));
            writeDefaultIfMissing(dir.resolve("sweets.json"), defaultSimpleCategoryJson(
                    "sweets", "Sweet Food", "Сладкая еда", "Sweet food such as cookies, cakes and candies.",
                    "Сладкая еда: печенье, торты и конфеты.", "minecraft:cookie",
                    "#c:foods/sweets", "#c:foods/candy", "#forge:foods/sweets"
            ));
            writeDefaultIfMissing(dir.resolve("baked.json"), defaultSimpleCategoryJson(
                    "baked", "Baked Food", "Выпечка", "Bread, pies and baked meals.",
                    "Хлеб, пироги и выпечка.", "minecraft:pumpkin_pie",
                    "#c:foods/bread", "#c:foods/baked", "#forge:foods/bread"
            ));
            writeDefaultIfMissing(dir.resolve("mushroom.json"), defaultSimpleCategoryJson(
                    "mushroom", "Mushroom Food", "Грибная еда", "Mushroom-based meals.",
                    "Еда на основе грибов.", "minecraft:mushroom_stew",
                    "#c:foods/mushroom", "#c:mushrooms", "#forge:mushrooms"
            ));
            writeDefaultIfMissing(dir.resolve("dairy.json"), defaultSimpleCategoryJson(
                    "dairy", "Dairy Food", "Молочная еда", "Milk, cheese and other dairy-style foods when tags are available.",
                    "Молоко, сыр и другая молочная еда, если в сборке есть подходящие теги.", "minecraft:milk_bucket",
                    "#c:foods/dairy", "#c:milk", "#forge:milk"
            ));

            // Files.list holds an open directory handle, so try-with-resources closes it even if a
            // file fails.
            try (Stream<Path> stream = Files.list(dir)) {
                // Sorting by full path string makes the load order stable, for example baked.json
                // before dairy.json. If two files share an id, the later one replaces the earlier
                // value but keeps the earlier position in the map.
                for (Path file : stream
                        .sorted(Comparator.comparing(Path::toString))
                        .toList()) {
                    // The extension check ignores case, so FISH.JSON is read too, while subfolders
                    // and other files are skipped. Each file handles its own errors inside
                    // loadOne(), so one bad file does not stop the rest.
                    if (Files.isRegularFile(file) && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
                        loadOne(file);
                    }
                }
            }
        } catch (Exception e) {
            // Reached only when creating the folder, writing a default or listing fails.
            // Categories already put before the failure stay in the map.
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry could not load category config folder: {}", dir, e);
        }

        // Covers a missing or unreadable folder and also the case where every file was disabled or
        // failed to parse, so callers always have at least the watery category.
        if (CATEGORIES.isEmpty()) {
            registerDefaultWateryInMemory();
        }
    }

    /**
     * Lazy entry point used by the readers below. Since it shares the class lock with reload(),
     * two threads cannot both start the first load.
     */
    public static synchronized void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    /**
     * Returns true once reload() has run at least once.
     */
    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Unlike categoriesContaining(), this never triggers loading. Before the first reload, or for
     * an empty stack, it returns an immutable empty list; otherwise it returns a new list in map
     * order.
     */
    public static synchronized List<FoodCategory> categoriesContainingIfLoaded(ItemStack stack) {
        if (!loaded || stack.isEmpty()) {
            return List.of();
        }

        List<FoodCategory> out = new ArrayList<>();
        for (FoodCategory category : CATEGORIES.values()) {
            if (category.enabled() && contains(category, stack)) {
                out.add(category);
            }
        }
        return out;
    }

    /**
     * Lookup is an exact, case-sensitive match on the id. Null or blank ids give an empty Optional
     * without touching the map.
     */
    public static synchronized Optional<FoodCategory> get(String id) {
        ensureLoaded();
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(CATEGORIES.get(id));
    }

    /**
     * List.copyOf returns an immutable snapshot, so a later reload does not change a collection
     * the caller already holds.
     */
    public static synchronized Collection<FoodCategory> all() {
        ensureLoaded();
        return List.copyOf(CATEGORIES.values());
    }

    /**
     * Checks whether an item is included by the category's item entries, the built-in
     * category fallback rules, the category's tags, or its match rules.
     */
    public static boolean contains(FoodCategory category, ItemStack stack) {
        // Not synchronized and never reads the shared map, so it works on any FoodCategory passed
        // in, including one from an earlier load.
        if (category == null || stack.isEmpty()) {
            return false;
        }

        // The registry key is the item's namespace:path id, for example minecraft:cooked_beef. The
        // checks below return on the first source that matches.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Explicit item entries are checked first and are the cheapest test.
        if (itemId != null && category.items().contains(itemId)) {
            return true;
        }

        // For the built-in ids this matches by item name even when the file lists no item or tag
        // for it, for example any item whose path contains "stew" for soups.
        if (itemId != null && builtInFallbackMatch(category.id(), itemId, stack)) {
            return true;
        }

        for (ResourceLocation tagId : category.tags()) {
            // A TagKey is created for every listed tag on every call. A tag that no item carries
            // simply never matches.
            if (stack.is(TagKey.create(Registries.ITEM, tagId))) {
                return true;
            }
        }

        for (CategoryMatchRule rule : category.matchRules()) {
            // Null rules are skipped; itemId may be null here and is passed through to the rule
            // unchanged.
            if (rule != null && rule.matches(stack, itemId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Name-based matching for the twelve built-in category ids; any other id gets false from the
     * default branch. Except for the use-animation test for drinks, it looks only at the lowercase
     * namespace and path of the item id.
     */
    private static boolean builtInFallbackMatch(String categoryId, ResourceLocation itemId, ItemStack stack) {
        if (categoryId == null || itemId == null) {
            return false;
        }

        // Lowercasing lets an item path such as Cooked_Beef still match "beef".
        String path = itemId.getPath().toLowerCase(Locale.ROOT);
        String namespace = itemId.getNamespace().toLowerCase(Locale.ROOT);

        // Each case is true if the full id is in a fixed vanilla list, or if the path contains one
        // of the listed words as a substring. For example, minecraft:sweet_berries matches fruits
        // both by id and through "berries".
        return switch (categoryId) {
            // Watery reuses looksLikeWateryFood(), so a path such as melon_juice matches through
            // "juice".
            case "watery" -> looksLikeWateryFood(itemId);
            // Grain and baked share one rule, so any item matching one also matches the other.
            case "grain", "baked" -> isOneOf(itemId,
                    "minecraft:bread", "minecraft:cookie", "minecraft:pumpkin_pie")
                    || containsAny(path, "bread", "toast", "baked", "pie", "cake", "cookie", "wheat", "grain", "dough", "pasta", "rice");
            // The third clause adds cooking-word matches for items outside the minecraft
            // namespace. For example, mymod:grilled_venison contains both "grilled" and "venison".
            case "heavy_meat" -> isOneOf(itemId,
                    "minecraft:cooked_beef", "minecraft:cooked_porkchop", "minecraft:cooked_mutton",
                    "minecraft:beef", "minecraft:porkchop", "minecraft:mutton")
                    || containsAny(path, "beef", "steak", "pork", "mutton", "venison", "meat", "ribs", "ham", "bacon")
                    || (!"minecraft".equals(namespace) && containsAny(path, "cooked", "roast", "grilled") && containsAny(path, "meat", "beef", "pork", "mutton", "venison"));
            case "fruits" -> isOneOf(itemId,
                    "minecraft:apple", "minecraft:golden_apple", "minecraft:enchanted_golden_apple",
                    "minecraft:melon_slice", "minecraft:sweet_berries", "minecraft:glow_berries")
                    || containsAny(path, "apple", "berry", "berries", "melon", "fruit", "grape", "banana", "orange", "pear", "peach", "plum");
            case "vegetables" -> isOneOf(itemId,
                    "minecraft:carrot", "minecraft:potato", "minecraft:baked_potato", "minecraft:beetroot")
                    || containsAny(path, "carrot", "potato", "beetroot", "vegetable", "veggie", "onion", "tomato", "cabbage", "corn");
            case "fish" -> isOneOf(itemId,
                    "minecraft:cod", "minecraft:cooked_cod", "minecraft:salmon", "minecraft:cooked_salmon",
                    "minecraft:tropical_fish", "minecraft:pufferfish")
                    || containsAny(path, "fish", "cod", "salmon", "tuna", "shrimp", "seafood", "sushi");
            case "soups" -> isOneOf(itemId,
                    "minecraft:mushroom_stew", "minecraft:rabbit_stew", "minecraft:beetroot_soup", "minecraft:suspicious_stew")
                    || containsAny(path, "soup", "stew", "broth", "chowder");
            // Removing "steak" before searching for "tea" stops beef_steak from counting as a
            // drink, since "steak" contains the letters "tea". The last clause compares the enum
            // name of the stack's use animation, so any item that plays the drink animation
            // matches.
            case "drinks" -> containsAny(path, "drink", "juice", "coffee", "milk", "smoothie", "cider", "bottle")
                    || path.replace("steak", "").contains("tea")
                    || stack.getUseAnimation().name().equalsIgnoreCase("DRINK");
            case "sweets" -> isOneOf(itemId,
                    "minecraft:cookie", "minecraft:cake", "minecraft:pumpkin_pie")
                    || containsAny(path, "cookie", "cake", "pie", "candy", "sweet", "chocolate", "honey", "sugar", "donut");
            case "mushroom" -> isOneOf(itemId, "minecraft:mushroom_stew")
                    || containsAny(path, "mushroom", "fungus", "fungi");
            case "dairy" -> isOneOf(itemId, "minecraft:milk_bucket")
                    || containsAny(path, "milk", "cheese", "cream", "butter", "yogurt");
            // Any id not listed here, such as one from a user-added file, gets no name-based
            // fallback and relies only on its items, tags and rules.
            default -> false;
        };
    }

    /**
     * Compares the full "namespace:path" text exactly and with case kept, for example
     * "minecraft:bread".
     */
    private static boolean isOneOf(ResourceLocation itemId, String... ids) {
        String raw = itemId.toString();
        for (String id : ids) {
            if (raw.equals(id)) return true;
        }
        return false;
    }

    /**
     * Plain substring search, so "pie" also matches pumpkin_pie and apple_pie.
     */
    private static boolean containsAny(String text, String... needles) {
        if (text == null) return false;
        for (String needle : needles) {
            // Blank needles are skipped because any text contains the empty string, which would
            // otherwise match every item.
            if (needle != null && !needle.isBlank() && text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same filter as categoriesContainingIfLoaded(), but it loads on first use and returns a new,
     * mutable list that is empty for an empty stack.
     */
    public static synchronized List<FoodCategory> categoriesContaining(ItemStack stack) {
        ensureLoaded();
        List<FoodCategory> out = new ArrayList<>();
        if (stack.isEmpty()) {
            return out;
        }
        for (FoodCategory category : CATEGORIES.values()) {
            if (category.enabled() && contains(category, stack)) {
                out.add(category);
            }
        }
        return out;
    }

    /**
     * Builds the list of item ids in one category that also pass the edible food filter.
     */
    public static List<String> edibleItemIdsInCategory(FoodCategory category) {
        // Not synchronized. It loads on first use, then scans the whole item registry without the
        // class lock.
        ensureLoaded();
        List<String> out = new ArrayList<>();
        if (category == null || !category.enabled()) {
            return out;
        }

        // Visits every registered item in registry order, so the result follows that order rather
        // than the category's item list.
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                continue;
            }

            // A default one-item stack is enough for the id, tag, name and rule checks that
            // contains() uses.
            ItemStack stack = new ItemStack(item);
            // Both tests must pass, so an item listed in the category but not recognised as food
            // by FoodDetectionManager is left out.
            if (contains(category, stack) && FoodDetectionManager.isKnownFood(stack)) {
                out.add(id.toString());
            }
        }

        // A warning, not an error: the empty list is still returned to the caller.
        if (out.isEmpty()) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' is empty after filtering edible items.", category.id());
        }

        return out;
    }


    /**
     * Builds one tab-separated line per category: id, enabled, max stack size,
     * eat time multiplier, items, tags and match rules.
     */
    public static synchronized List<String> syncSnapshotEntries() {
        // Output has one line per category in map order, for example
        // "watery\ttrue\t\t1.1\tminecraft:mushroom_stew,...\tc:foods/soup,...\tdrink_use_animation...".
        // An empty field stands for a null stack size, null multiplier or an empty list.
        ensureLoaded();
        List<String> out = new ArrayList<>();

        for (FoodCategory category : CATEGORIES.values()) {
            if (category == null) {
                continue;
            }

            // Joins ids with commas without a trailing separator, for example
            // "minecraft:bread,minecraft:cookie". An empty list gives "".
            String items = category.items().stream()
                    .map(ResourceLocation::toString)
                    .reduce((a, b) -> a + "," + b)
                    .orElse("");

            String tags = category.tags().stream()
                    .map(ResourceLocation::toString)
                    .reduce((a, b) -> a + "," + b)
                    .orElse("");

            // Each rule line is sanitized before joining with ";;", so a rule cannot inject a tab
            // or line break into the line. A disabled rule keeps its leading '!'.
            String rules = category.matchRules().stream()
                    .filter(rule -> rule != null)
                    .map(rule -> sanitizeSnapshotPart((rule.enabled() ? "" : "!") + rule.toEditorLine()))
                    .reduce((a, b) -> a + ";;" + b)
                    .orElse("");

            // The two numeric fields cannot contain tabs or line breaks, so only the text fields
            // are sanitized. Double.toString writes 1.10 as "1.1".
            out.add(String.join("\t",
                    sanitizeSnapshotPart(category.id()),
                    Boolean.toString(category.enabled()),
                    category.maxStackSize() == null ? "" : Integer.toString(category.maxStackSize()),
                    category.eatTimeMultiplier() == null ? "" : Double.toString(category.eatTimeMultiplier()),
                    sanitizeSnapshotPart(items),
                    sanitizeSnapshotPart(tags),
                    rules
            ));
        }

        // The returned list is immutable.
        return List.copyOf(out);
    }

    /**
     * Swaps tabs, carriage returns and newlines for spaces and trims the ends, so one value cannot
     * split a line or field. Null becomes "".
     */
    private static String sanitizeSnapshotPart(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Any exception while reading or parsing is caught at the end, so a broken file is logged and
     * skipped while the other files still load.
     */
    private static void loadOne(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // A top-level value that is not a JSON object throws here and skips the whole file.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            // Without an "id" key, the file name minus its extension is used, so fish.json gives
            // "fish".
            String id = getString(json, "id", stripExtension(path.getFileName().toString()));
            // A missing "enabled" key means enabled; a value that cannot be read as a boolean
            // throws and skips the file.
            boolean enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();

            // If the player changes iconItem to a broken id, the category should still show up
            // in the UI, just with the fallback icon instead of disappearing completely.
            String icon = getString(json, "iconItem", "minecraft:apple");
            // tryParse returns null for text that is not a valid resource location, and the
            // registry check catches well-formed ids that name no item.
            ResourceLocation iconId = ResourceLocation.tryParse(icon);
            if (iconId == null || BuiltInRegistries.ITEM.getOptional(iconId).isEmpty()) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' has invalid iconItem '{}'. Falling back to minecraft:apple.", id, icon);
                icon = "minecraft:apple";
            }
            // The name falls back to the id and the description to "", for every locale key that
            // is missing.
            Map<String, String> names = getLocalizedMap(json, "name", id);
            Map<String, String> descriptions = getLocalizedMap(json, "description", "");
            // Name and description are always resolved in English here; the full locale maps are
            // still stored on the category.
            String locale = "en_us";
            // A blank or missing name ends up as the id, and the first letter is uppercased, so
            // "fruits" becomes "Fruits".
            String name = normalizeCategoryDisplayName(id, localized(names, locale, id));
            String description = localized(descriptions, locale, "");

            // Items are checked against the registry, while tags are not, so unknown tags are
            // kept.
            List<ResourceLocation> items = readIds(json, "items", false, id);
            List<ResourceLocation> tags = readIds(json, "tags", true, id);
            // Only checks whether either key is present, not its type. An empty "matchRules" array
            // therefore keeps watery with no rules, while removing both keys restores the
            // defaults.
            boolean hasRuleArray = json.has("matchRules") || json.has("rules");
            List<CategoryMatchRule> matchRules = readMatchRules(json, id);
            if ("watery".equals(id) && !hasRuleArray) {
                matchRules = defaultWateryMatchRules();
            }
            // Clamped to 1..64, so 100 becomes 64 and 0 becomes 1. A missing key gives null.
            Integer maxStackSize = getOptionalInt(json, "maxStackSize", id, 1, 64);
            // Clamped to 0.05..20.0, so 0 becomes 0.05.
            Double eatTimeMultiplier = getOptionalDouble(json, "eatTimeMultiplier", id, 0.05D, 20.0D);
            // With no "color" key, the built-in color for the id is used. An invalid color, or an
            // id without a built-in color, gives null.
            String color = normalizeColor(getString(json, "color", defaultColorFor(id)));

            FoodCategory category = new FoodCategory(id, enabled, name, description, icon, items, tags, maxStackSize, eatTimeMultiplier, names, descriptions, matchRules, color);
            // Disabled files are still parsed, so their bad entries are logged, but they are never
            // stored, which makes them invisible to get(), all() and the membership lists.
            if (enabled) {
                CATEGORIES.put(id, category);
            }
        } catch (Exception e) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry could not load category file {}", path, e);
        }
    }

    /**
     * A missing key or a non-array value gives an empty list rather than an error.
     */
    private static List<ResourceLocation> readIds(JsonObject json, String key, boolean tags, String categoryId) {
        List<ResourceLocation> out = new ArrayList<>();
        if (!json.has(key) || !json.get(key).isJsonArray()) {
            return out;
        }

        JsonArray array = json.getAsJsonArray(key);
        for (JsonElement element : array) {
            // Nested arrays or objects inside the list are skipped without a warning.
            if (!element.isJsonPrimitive()) {
                continue;
            }

            // A leading '#' is removed for items as well as tags, so "#c:foods/fruits" is stored
            // as c:foods/fruits.
            String raw = element.getAsString().trim();
            if (raw.startsWith("#")) {
                raw = raw.substring(1);
            }

            // Invalid syntax is logged and skipped, so one bad entry does not drop the rest of the
            // list.
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' has invalid {} entry '{}'.", categoryId, key, raw);
                continue;
            }

            // Unknown item ids are dropped here, so contains() never sees them.
            if (!tags && BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' item not found: {}", categoryId, id);
                continue;
            }

            out.add(id);
        }
        return out;
    }

    /**
     * "matchRules" is used when it is an array; only otherwise is "rules" read. Each element is
     * parsed separately, and the returned list is immutable.
     */
    private static List<CategoryMatchRule> readMatchRules(JsonObject json, String categoryId) {
        List<CategoryMatchRule> out = new ArrayList<>();
        JsonArray array = null;
        if (json.has("matchRules") && json.get("matchRules").isJsonArray()) {
            array = json.getAsJsonArray("matchRules");
        } else if (json.has("rules") && json.get("rules").isJsonArray()) {
            array = json.getAsJsonArray("rules");
        }

        if (array == null) {
            return out;
        }

        // Counts string rules and object rules, starting at 1, and is handed to the rule builders
        // as a numbering base.
        int index = 1;
        for (JsonElement element : array) {
            try {
                if (element.isJsonPrimitive()) {
                    // A string element is treated as a rule in the one-line editor format.
                    out.add(CategoryMatchRule.fromEditorLine(element.getAsString(), index++));
                    continue;
                }

                // Numbers and booleans are primitives and were handled above; only null and nested
                // arrays reach this skip.
                if (!element.isJsonObject()) {
                    continue;
                }

                JsonObject object = element.getAsJsonObject();
                // The default argument is built on every call, so index advances for each object
                // rule even when it has an "id". The third element of ["a", {}, {}] gets rule_3.
                String id = getString(object, "id", "rule_" + index++);
                boolean enabled = !object.has("enabled") || object.get("enabled").getAsBoolean();
                // The type text goes through CategoryMatchRule.normalizeType; a missing type is
                // passed in as "".
                String type = CategoryMatchRule.normalizeType(getString(object, "type", ""));
                String value = getString(object, "value", "");
                // The short key wins over the long one: "mod" is read first and "modId" only when
                // "mod" is absent. The same applies to item/itemId and tag/tagId.
                String modId = getString(object, "mod", getString(object, "modId", ""));
                String itemId = getString(object, "item", getString(object, "itemId", ""));
                String tagId = getString(object, "tag", getString(object, "tagId", ""));
                Map<String, String> descriptions = getLocalizedMap(object, "description", "");
                out.add(new CategoryMatchRule(id, enabled, type, value, modId, itemId, tagId, descriptions));
            } catch (Exception ex) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' has invalid match rule: {}", categoryId, element, ex);
            }
        }
        return List.copyOf(out);
    }

    private static String normalizeCategoryDisplayName(String id, String rawName) {
        // The name is trimmed before comparing, so surrounding spaces do not stop the matches
        // below.
        String name = rawName == null ? id : rawName.trim();

        // Maps the Russian genitive forms of the built-in category names to their display names.
        if ("watery".equals(id) && (name.equalsIgnoreCase("водной еды") || name.equalsIgnoreCase("водная еда"))) {
            return "Водная еда";
        }
        if ("grain".equals(id) && (name.equalsIgnoreCase("зерновой еды") || name.equalsIgnoreCase("зерновая еда"))) {
            return "Зерновая еда";
        }
        if ("heavy_meat".equals(id) && (name.equalsIgnoreCase("тяжёлой мясной еды") || name.equalsIgnoreCase("тяжёлая мясная еда"))) {
            return "Тяжёлая мясная еда";
        }

        // An empty name after trimming falls back to the id.
        if (name.isEmpty()) {
            return id;
        }
        // Only the first character changes, so "heavy meat" becomes "Heavy meat".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Substring test on the lowercase path, for example bottle_of_water matches through "bottle"
     * and "water". Like the drinks rule, it removes "steak" before looking for "tea".
     */
    private static boolean looksLikeWateryFood(ResourceLocation itemId) {
        String path = itemId.getPath().toLowerCase(Locale.ROOT);
        return path.contains("soup")
                || path.contains("stew")
                || path.contains("drink")
                || path.contains("juice")
                || path.replace("steak", "").contains("tea")
                || path.contains("coffee")
                || path.contains("cocktail")
                || path.contains("smoothie")
                || path.contains("bottle")
                || path.contains("milk")
                || path.contains("water");
    }

    /**
     * Always returns a map with both "en_us" and "ru_ru" keys, plus any other locale keys given in
     * an object.
     */
    private static Map<String, String> getLocalizedMap(JsonObject json, String key, String fallback) {
        Map<String, String> out = new LinkedHashMap<>();

        // A missing key fills both locales with the fallback.
        if (!json.has(key)) {
            out.put("en_us", fallback);
            out.put("ru_ru", fallback);
            return out;
        }

        JsonElement element = json.get(key);
        // A plain string fills both locales with the same text.
        if (element.isJsonPrimitive()) {
            String value = element.getAsString();
            out.put("en_us", value);
            out.put("ru_ru", value);
            return out;
        }

        // Arrays are ignored and fall through to the fallback filling below.
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // Keys are lowercased and dashes become underscores, so "en-US" is stored as
                    // "en_us". Non-primitive values are skipped.
                    out.put(entry.getKey().toLowerCase(Locale.ROOT).replace('-', '_'), entry.getValue().getAsString());
                }
            }
        }

        // A map with only {"de_de": "X"} and fallback "fish" becomes {de_de: X, en_us: fish,
        // ru_ru: fish}.
        if (!out.containsKey("en_us")) {
            out.put("en_us", fallback);
        }
        // A missing Russian text copies the English one rather than the raw fallback.
        if (!out.containsKey("ru_ru")) {
            out.put("ru_ru", out.getOrDefault("en_us", fallback));
        }
        return out;
    }

    /**
     * Order of preference: the exact locale if it is not blank, then Russian for "ru*" keys,
     * English for "en*" keys, then any English or Russian entry, and finally the fallback.
     */
    private static String localized(Map<String, String> values, String locale, String fallback) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        // Normalizes the locale key the same way getLocalizedMap() does, so "EN-us" looks up
        // "en_us".
        String key = locale == null ? "en_us" : locale.toLowerCase(Locale.ROOT).replace('-', '_');
        String exact = values.get(key);
        // A blank exact value is passed over here, but the family checks below can still return it
        // unchanged.
        if (exact != null && !exact.isBlank()) {
            return exact;
        }
        if (key.startsWith("ru") && values.containsKey("ru_ru")) {
            return values.get("ru_ru");
        }
        if (key.startsWith("en") && values.containsKey("en_us")) {
            return values.get("en_us");
        }
        // For a locale such as "de_de" with no entry of its own, English is preferred over
        // Russian.
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        if (values.containsKey("ru_ru")) {
            return values.get("ru_ru");
        }
        return fallback;
    }


    /**
     * Returns null, meaning not set, for a missing or non-primitive value, and also for text that
     * cannot be parsed as an integer; the last case is logged.
     */
    private static Integer getOptionalInt(JsonObject json, String key, String categoryId, int min, int max) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            int value = json.get(key).getAsInt();
            // Clamps rather than rejects, so out-of-range values still load at the nearest bound.
            return Math.max(min, Math.min(max, value));
        } catch (Exception e) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' has invalid integer field '{}'.", categoryId, key);
            return null;
        }
    }

    /**
     * Same contract as getOptionalInt() for decimals: null for missing, non-primitive or
     * unparsable values, and clamping otherwise.
     */
    private static Double getOptionalDouble(JsonObject json, String key, String categoryId, double min, double max) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            double value = json.get(key).getAsDouble();
            return Math.max(min, Math.min(max, value));
        } catch (Exception e) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' has invalid decimal field '{}'.", categoryId, key);
            return null;
        }
    }

    /**
     * Any primitive is read as text, so 5 becomes "5" and true becomes "true". A missing key, JSON
     * null, an array or an object gives the fallback.
     */
    private static String getString(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    /**
     * Accepts six hex digits with or without '#', for example "5fa8e8" becomes "#5FA8E8".
     * Three-digit forms, names and blank text give null.
     */
    private static String normalizeColor(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String text = raw.trim();
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        return text.matches("#[0-9a-fA-F]{6}") ? text.toUpperCase(Locale.ROOT) : null;
    }

    /**
     * Built-in colors for the twelve default ids. Any other id gets null, which leaves the
     * category without a color unless the file sets one.
     */
    private static String defaultColorFor(String id) {
        if (id == null) {
            return null;
        }
        return switch (id) {
            case "watery" -> "#5FA8E8";
            case "grain" -> "#D8B45A";
            case "heavy_meat" -> "#C45A4A";
            case "fruits" -> "#E66A7A";
            case "vegetables" -> "#5EBB5B";
            case "fish" -> "#5AAFC8";
            case "soups" -> "#D18A48";
            case "drinks" -> "#7EC8D4";
            case "sweets" -> "#E49AD6";
            case "baked" -> "#C98F53";
            case "mushroom" -> "#9B7A58";
            case "dairy" -> "#E8E2C0";
            default -> null;
        };
    }

    /**
     * A dot at position 0 is not treated as an extension, so ".json" stays as it is, while
     * "fish.json" becomes "fish".
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * The existence check runs before the write, so an existing file keeps its content.
     */
    private static void writeDefaultIfMissing(Path path, String json) throws IOException {
        if (!Files.exists(path)) {
            Files.writeString(path, json, StandardCharsets.UTF_8);
        }
    }

    /**
     * Used only when the map is empty after a reload. It builds the watery category from
     * constants, with the water bucket icon, the four vanilla stews and soups, no tags, no stack
     * size limit and a 1.10 eat time multiplier.
     */
    private static void registerDefaultWateryInMemory() {
        List<ResourceLocation> items = List.of(
                ResourceLocation.fromNamespaceAndPath("minecraft", "mushroom_stew"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "rabbit_stew"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "beetroot_soup"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "suspicious_stew")
        );

        Map<String, String> names = Map.of(
                "en_us", "Watery Food",
                "ru_ru", "Водная еда"
        );
        Map<String, String> descriptions = Map.of(
                "en_us", "Soups, drinks, and other liquid-style foods.",
                "ru_ru", "Супы, напитки и другая жидкая еда."
        );

        // English is the fixed display locale, matching loadOne(), so the name resolves to "Watery
        // Food".
        String locale = "en_us";
        List<CategoryMatchRule> matchRules = defaultWateryMatchRules();
        // The category is enabled and stored under the same id that loadOne() would use, so
        // get("watery") works in this case too.
        CATEGORIES.put("watery", new FoodCategory(
                "watery",
                true,
                localized(names, locale, "Watery Food"),
                localized(descriptions, locale, "Soups, drinks, and other liquid-style foods."),
                BuiltInRegistries.ITEM.getKey(Items.WATER_BUCKET).toString(),
                items,
                List.of(),
                null,
                1.10D,
                names,
                descriptions,
                matchRules,
                defaultColorFor("watery")
        ));
    }

    /**
     * Returns an immutable list of three enabled rules: one matching the drink use animation, and
     * two matching foods that leave a glass bottle or a bowl. They are used when no watery file is
     * loaded, or when the loaded watery file has no rule array.
     */
    private static List<CategoryMatchRule> defaultWateryMatchRules() {
        return List.of(
                new CategoryMatchRule(
                        "drink_use_animation",
                        true,
                        "use_animation",
                        "DRINK",
                        "",
                        "",
                        "",
                        Map.of(
                                "en_us", "Foods using the drink animation.",
                                "ru_ru", "Еда с анимацией питья."
                        )
                ),
                new CategoryMatchRule(
                        "returns_glass_bottle",
                        true,
                        "returns_item",
                        "",
                        "",
                        "minecraft:glass_bottle",
                        "",
                        Map.of(
                                "en_us", "Foods that leave a glass bottle.",
                                "ru_ru", "Еда, после которой остаётся стеклянная бутылочка."
                        )
                ),
                new CategoryMatchRule(
                        "returns_bowl",
                        true,
                        "returns_item",
                        "",
                        "",
                        "minecraft:bowl",
                        "",
                        Map.of(
                                "en_us", "Soup and stew foods that leave a bowl.",
                                "ru_ru", "Супы и рагу, после которых остаётся миска."
                        )
                )
        );
    }

    /**
     * Arguments are inserted into the JSON text as they are, with no escaping, so they must not
     * contain double quotes or backslashes. The color comes from defaultColorFor(id).
     */
    private static String defaultSimpleCategoryJson(String id, String enName, String ruName, String enDesc, String ruDesc, String icon, String... tags) {
        StringBuilder tagJson = new StringBuilder();
        // Separates tags with a comma and a newline but adds none after the last, so the array
        // stays valid JSON. Three tags give three quoted lines.
        for (int i = 0; i < tags.length; i++) {
            if (i > 0) {
                tagJson.append(",\n");
            }
            // Twenty spaces of indent line each tag up under the "tags" key in the text block.
            tagJson.append("                    \"").append(tags[i]).append("\"");
        }

        // The closing delimiter sits at column 0, so the text block keeps all its leading spaces,
        // and the %s tag line needs no extra indent of its own.
        return """
                {
                  "id": "%s",
                  "enabled": true,
                  "name": {
                    "en_us": "%s",
                    "ru_ru": "%s"
                  },
                  "description": {
                    "en_us": "%s",
                    "ru_ru": "%s"
                  },
                  "iconItem": "%s",
                  "color": "%s",
                  "tags": [
%s
                  ]
                }
""".formatted(id, enName, ruName, enDesc, ruDesc, icon, defaultColorFor(id), tagJson.toString());
    }

    /**
     * Default watery file: four vanilla stews and soups, soup and drink tags in c and forge
     * namespaces, a 1.10 eat time multiplier and three rules. Its third rule is written with
     * enabled set to false, and syncSnapshotEntries() marks such rules with a leading '!'.
     */
    private static String defaultWateryJson() {
        return """
                {
                  "id": "watery",
                  "enabled": true,
                  "name": {
                    "en_us": "Watery Food",
                    "ru_ru": "Водная еда"
                  },
                  "description": {
                    "en_us": "Soups, drinks and other watery meals.",
                    "ru_ru": "Супы, напитки и другая жидкая еда."
                  },
                  "iconItem": "minecraft:water_bucket",
                  "color": "#5FA8E8",
                  "eatTimeMultiplier": 1.10,
                  "items": [
                    "minecraft:mushroom_stew",
                    "minecraft:rabbit_stew",
                    "minecraft:beetroot_soup",
                    "minecraft:suspicious_stew"
                  ],
                  "tags": [
                    "#c:foods/soup",
                    "#c:foods/drink",
                    "#forge:foods/soup",
                    "#forge:foods/drink"
                  ],
                  "matchRules": [
                    {
                      "id": "drink_use_animation",
                      "enabled": true,
                      "type": "use_animation",
                      "value": "DRINK",
                      "description": {
                        "en_us": "Automatically includes edible items that use the drink animation.",
                        "ru_ru": "Автоматически включает съедобные предметы с анимацией питья."
                      }
                    },
                    {
                      "id": "returns_glass_bottle",
                      "enabled": true,
                      "type": "returns_item",
                      "item": "minecraft:glass_bottle",
                      "description": {
                        "en_us": "Automatically includes edible items that leave a glass bottle after use.",
                        "ru_ru": "Автоматически включает еду, после которой остаётся стеклянная бутылочка."
                      }
                    },
                    {
                      "id": "example_mod_returns_item",
                      "enabled": false,
                      "type": "mod_returns_item",
                      "mod": "@modid",
                      "item": "minecraft:bowl",
                      "description": {
                        "en_us": "Editable example: food from @modid that leaves minecraft:bowl.",
                        "ru_ru": "Редактируемый пример: еда из @modid, после которой остаётся minecraft:bowl."
                      }
                    }
                  ]
                }
                """;
    }

    /**
     * Default grain file with three vanilla items, two bread tags and a 1.20 eat time multiplier,
     * which is inside the 0.05..20 clamp range.
     */
    private static String defaultGrainJson() {
        return """
                {
                  "id": "grain",
                  "enabled": true,
                  "name": {
                    "en_us": "Grain Food",
                    "ru_ru": "Зерновая еда"
                  },
                  "description": {
                    "en_us": "Bread, baked grain meals and similar food.",
                    "ru_ru": "Хлеб, выпечка и похожая зерновая еда."
                  },
                  "iconItem": "minecraft:bread",
                  "color": "#D8B45A",
                  "eatTimeMultiplier": 1.20,
                  "items": [
                    "minecraft:bread",
                    "minecraft:cookie",
                    "minecraft:pumpkin_pie"
                  ],
                  "tags": [
                    "#c:foods/bread",
                    "#forge:foods/bread"
                  ]
                }
                """;
    }

    /**
     * Default heavy meat file with three cooked vanilla meats, two cooked-meat tags and a 1.40 eat
     * time multiplier. Its "tags" entries keep the leading '#', which readIds() strips when
     * loading.
     */
    private static String defaultHeavyMeatJson() {
        return """
                {
                  "id": "heavy_meat",
                  "enabled": true,
                  "name": {
                    "en_us": "Heavy Meat",
                    "ru_ru": "Тяжёлая мясная еда"
                  },
                  "description": {
                    "en_us": "Large filling meat meals.",
                    "ru_ru": "Сытная тяжёлая мясная еда."
                  },
                  "iconItem": "minecraft:cooked_beef",
                  "color": "#C45A4A",
                  "eatTimeMultiplier": 1.40,
                  "items": [
                    "minecraft:cooked_beef",
                    "minecraft:cooked_porkchop",
                    "minecraft:cooked_mutton"
                  ],
                  "tags": [
                    "#c:foods/cooked_meat",
                    "#forge:foods/cooked_meat"
                  ]
                }
                """;
    }

}
