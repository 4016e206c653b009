/*
 * Builds and queries an in-memory index of item ids that count as food, together with diagnostics
 * for the editor. reload clears the index and refills it in a fixed order: items with a food
 * component and positive visible nutrition, then items in configured and food-like tags, then
 * category items and tags, then the config lists and overrides. add keeps one entry per id,
 * choosing between sources by FoodSource order. Query methods call ensureLoaded, which runs the
 * first rebuild lazily. mayCountForBonuses separately applies per-item component rules from config
 * to decide whether a given stack counts.
 */
package com.zalroza.spiceoflifeberry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FoodDetectionManager {
    /**
     * Keyed by item id text. Insertion order is kept, though allFoodIds sorts its own copy.
     */
    private static final Map<String, FoodInfo> FOODS = new LinkedHashMap<>();
    /**
     * Translatable messages gathered during the latest rebuild and cleared when the next one
     * starts.
     */
    private static final List<Component> DIAGNOSTICS = new ArrayList<>();
    /**
     * Set by the first reload and never cleared, so ensureLoaded rebuilds at most once by itself.
     */
    private static boolean loaded;

    private FoodDetectionManager() {
    }

    public static synchronized void reload() {
        FOODS.clear();
        DIAGNOSTICS.clear();
        // The flag is set before scanning. An ensureLoaded call made on this thread during the
        // rebuild therefore returns at once instead of nesting another reload, while other threads
        // wait on the class lock.
        loaded = true;

        if (includeFoodPropertiesItems()) {
            for (Item item : BuiltInRegistries.ITEM) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (id == null) {
                    continue;
                }
                ItemStack stack = new ItemStack(item);
                if (isAutoDetectedFood(item, stack)) {
                    add(id, FoodSource.FOOD_PROPERTIES, false, null);
                }
            }
        }

        // Checked once. When no item tags exist yet, both the detection tags and the category tags
        // below are skipped.
        boolean tagsReady = itemTagsReady();
        if (includeFoodTags()) {
            if (!tagsReady) {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.tags_not_loaded_yet");
            } else {
                for (ResourceLocation tagId : detectionTags()) {
                    // Tags absent from the registry are skipped silently; only unparseable tag ids
                    // get a diagnostic, from detectionTags.
                    if (!isLoadedTag(tagId)) {
                        continue;
                    }
                    TagKey<Item> key = TagKey.create(Registries.ITEM, tagId);
                    for (Item item : BuiltInRegistries.ITEM) {
                        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                        if (id == null) {
                            continue;
                        }
                        ItemStack stack = new ItemStack(item);
                        // A tag member still needs a food component and positive nutrition, so a
                        // non-food item in the tag is not added.
                        if (stack.is(key) && isAutoDetectedFood(item, stack)) {
                            add(id, FoodSource.TAG, false, tagId.toString());
                        }
                    }
                }
                scanFoodLikeTags();
            }
        }

        try {
            FoodCategoryManager.ensureLoaded();
            for (FoodCategory category : FoodCategoryManager.all()) {
                for (ResourceLocation itemId : category.items()) {
                    Optional<Item> item = BuiltInRegistries.ITEM.getOptional(itemId);
                    if (item.isEmpty()) {
                        addDiagnostic("spice_of_life_berry.editor.diagnostic.category_item_missing", category.id(), itemId.toString());
                    } else {
                        // Category items are added even without a food component. Such items are
                        // marked manual and reported.
                        boolean manual = new ItemStack(item.get()).get(DataComponents.FOOD) == null;
                        add(itemId, FoodSource.CATEGORY_ITEM, manual, category.id());
                        if (manual) {
                            addDiagnostic("spice_of_life_berry.editor.diagnostic.category_manual_item", itemId.toString(), category.id());
                        }
                    }
                }

                for (ResourceLocation tagId : category.tags()) {
                    if (!tagsReady || !isLoadedTag(tagId)) {
                        continue;
                    }
                    TagKey<Item> key = TagKey.create(Registries.ITEM, tagId);
                    for (Item item : BuiltInRegistries.ITEM) {
                        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                        if (id == null) {
                            continue;
                        }
                        ItemStack stack = new ItemStack(item);
                        if (stack.is(key) && isAutoDetectedFood(item, stack)) {
                            add(id, FoodSource.CATEGORY_TAG, false, category.id());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure in category handling is logged and the later steps still run. Entries
            // added before the failure stay in the index.
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry skipped category entries while rebuilding the food list.", e);
        }

        // The config lists run after detection and rank below it in FoodSource, so an item already
        // found keeps its earlier source. The forced list runs last but ranks above the other
        // lists, so it replaces pool, whitelist or override entries.
        addListEntries(safeList(() -> SpiceOfLifeBerryConfig.SERVER.configuredFoodPool.get()), FoodSource.CONFIGURED_POOL);
        addListEntries(safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodPoolWhitelist.get()), FoodSource.WHITELIST);
        addOverrideEntries(safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides.get()), FoodSource.NUTRITION_OVERRIDE);
        addOverrideEntries(safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides.get()), FoodSource.STACK_OVERRIDE);
        addOverrideEntries(safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides.get()), FoodSource.EAT_TIME_OVERRIDE);
        addListEntries(safeList(() -> SpiceOfLifeBerryConfig.SERVER.forcedFoodItems.get()), FoodSource.FORCED_LIST);
        // Runs last so that its check against FOODS sees every source.
        validateNbtSensitiveRules();
    }

    public static synchronized void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    public static synchronized void reloadIfConfigured() {
        if (rescanFoodOnDatapackReload()) {
            reload();
        }
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * A stack with a food component is accepted without consulting the index. Only other items
     * need the index, which may trigger the first full rebuild.
     */
    public static boolean isKnownFood(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.get(DataComponents.FOOD) != null) {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        ensureLoaded();
        return FOODS.containsKey(id.toString());
    }

    public static boolean isKnownFoodIfLoaded(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.get(DataComponents.FOOD) != null) {
            return true;
        }
        // Never triggers a rebuild, so before the first load, items without a food component
        // report false.
        if (!loaded) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && FOODS.containsKey(id.toString());
    }

    public static boolean isKnownFoodId(String idText) {
        // Unparseable text or an id not in the item registry gives false. Otherwise the answer is
        // that of isKnownFood for a default stack of the item.
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) {
            return false;
        }
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        return item.isPresent() && isKnownFood(new ItemStack(item.get()));
    }

    public static List<String> allFoodIds() {
        ensureLoaded();
        List<String> ids = new ArrayList<>(FOODS.keySet());
        Collections.sort(ids);
        return ids;
    }

    public static List<Component> diagnostics() {
        ensureLoaded();
        return List.copyOf(DIAGNOSTICS);
    }

    private static void addDiagnostic(String key, Object... args) {
        DIAGNOSTICS.add(Component.translatable(key, args));
    }

    public static String sourceLabel(String idText) {
        ensureLoaded();
        FoodInfo info = FOODS.get(idText);
        if (info == null) {
            // Returned for ids that are not in the index.
            return "—";
        }
        // The switch covers every FoodSource constant, and both category sources share one label.
        // The translatable text is returned as a plain string.
        return net.minecraft.network.chat.Component.translatable(switch (info.source()) {
            case FOOD_PROPERTIES -> "spice_of_life_berry.editor.source.detected";
            case TAG -> "spice_of_life_berry.editor.source.tag";
            case CATEGORY_ITEM, CATEGORY_TAG -> "spice_of_life_berry.editor.source.category";
            case FORCED_LIST -> "spice_of_life_berry.editor.source.manual";
            case CONFIGURED_POOL -> "spice_of_life_berry.editor.source.configured_pool";
            case WHITELIST -> "spice_of_life_berry.editor.source.whitelist";
            case NUTRITION_OVERRIDE -> "spice_of_life_berry.editor.source.nutrition_override";
            case STACK_OVERRIDE -> "spice_of_life_berry.editor.source.stack_override";
            case EAT_TIME_OVERRIDE -> "spice_of_life_berry.editor.source.eat_time_override";
        }).getString();
    }

    public static boolean isManual(String idText) {
        ensureLoaded();
        FoodInfo info = FOODS.get(idText);
        return info != null && info.manual();
    }

    public static AddResult addForcedFoodEntry(String rawId) {
        String cleaned = rawId == null ? "" : rawId.trim();
        // A leading "!" is dropped, so " !minecraft:apple " is stored as "minecraft:apple".
        if (cleaned.startsWith("!")) {
            cleaned = cleaned.substring(1).trim();
        }

        ResourceLocation id = ResourceLocation.tryParse(cleaned);
        if (id == null) {
            return AddResult.INVALID_ID;
        }

        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty()) {
            return AddResult.NOT_FOUND;
        }

        List<String> current = new ArrayList<>(safeList(() -> SpiceOfLifeBerryConfig.SERVER.forcedFoodItems.get()));
        // The comparison uses the normalised id text, so an entry already listed in that form is
        // reported instead of added twice.
        if (current.contains(id.toString())) {
            return AddResult.ALREADY_EXISTS;
        }
        if (!current.contains(id.toString())) {
            current.add(id.toString());
            // A failed set or save is only logged. The method still rebuilds and reports the item
            // as added.
            try {
                SpiceOfLifeBerryConfig.SERVER.forcedFoodItems.set(current);
                SpiceOfLifeBerryConfig.SERVER_SPEC.save();
            } catch (Exception e) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry could not save the manual food entry {}.", id, e);
            }
        }
        // Rebuilds so that the new forced entry is in the index before returning.
        reload();

        ItemStack stack = new ItemStack(item.get());
        // The result tells whether the item is a real food or one that counts only because of the
        // forced list.
        return stack.get(DataComponents.FOOD) != null ? AddResult.ADDED_AUTO_FOOD : AddResult.ADDED_MANUAL_FOOD;
    }

    public static boolean mayCountForBonuses(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        // When this setting is off, every stack counts. An unreadable setting falls back to on.
        if (!safeBool(() -> SpiceOfLifeBerryConfig.SERVER.nbtSensitiveFoodEnabled.get(), true)) {
            return true;
        }

        String idText = id.toString();
        // Suspicious stew counts as one food when its rule is blank, ignore_nbt or allow_all.
        if ("minecraft:suspicious_stew".equals(idText) && suspiciousStewCountsAsSingleFood()) {
            return true;
        }

        String rule = nbtRuleFor(idText);
        // Rule names are compared ignoring case. A blank rule (no entry), ignore_nbt and allow_all
        // accept every stack, and deny_all rejects every stack. Any rule text other than
        // check_components or deny_unknown_components also accepts.
        if (rule.isBlank() || "ignore_nbt".equalsIgnoreCase(rule) || "allow_all".equalsIgnoreCase(rule)) {
            return true;
        }
        if ("deny_all".equalsIgnoreCase(rule)) {
            return false;
        }
        if (!"check_components".equalsIgnoreCase(rule) && !"deny_unknown_components".equalsIgnoreCase(rule)) {
            return true;
        }
        // Under the two checking rules, a stack without custom data still counts. Only stacks that
        // carry custom data go on to the allow/deny entries.
        if (!hasCustomComponents(stack)) {
            return true;
        }
        return explicitVariantAllowed(stack, id.toString());
    }

    private static boolean suspiciousStewCountsAsSingleFood() {
        String rule = nbtRuleFor("minecraft:suspicious_stew");
        return rule.isBlank() || "ignore_nbt".equalsIgnoreCase(rule) || "allow_all".equalsIgnoreCase(rule);
    }

    /**
     * Walks every rule entry for this id in order, and the first allow: or deny: entry decides by
     * a substring match on the component marker. With no such entry the stack is rejected.
     * Example: for entries "x=check_components" then "x=allow:foo", nbtRuleFor yields
     * check_components, and here the second entry accepts a stack whose marker contains "foo".
     */
    private static boolean explicitVariantAllowed(ItemStack stack, String id) {
        String marker = componentMarker(stack);
        for (String entry : safeList(() -> SpiceOfLifeBerryConfig.SERVER.nbtSensitiveFoodRules.get())) {
            String[] parts = entry.split("=", 2);
            if (parts.length < 2 || !id.equals(parts[0].trim())) {
                continue;
            }
            String rule = parts[1].trim();
            if (rule.startsWith("allow:")) {
                return marker.contains(rule.substring("allow:".length()).trim());
            }
            if (rule.startsWith("deny:")) {
                return !marker.contains(rule.substring("deny:".length()).trim());
            }
        }
        return false;
    }

    private static boolean hasCustomComponents(ItemStack stack) {
        return ItemStackDataSafety.hasCustomData(stack);
    }

    private static String componentMarker(ItemStack stack) {
        return ItemStackDataSafety.componentMarker(stack);
    }

    /**
     * Returns the trimmed value of the first entry whose key exactly equals id, or "" when none
     * matches. Keys are not lower-cased.
     */
    private static String nbtRuleFor(String id) {
        for (String entry : safeList(() -> SpiceOfLifeBerryConfig.SERVER.nbtSensitiveFoodRules.get())) {
            String[] parts = entry.split("=", 2);
            if (parts.length == 2 && id.equals(parts[0].trim())) {
                return parts[1].trim();
            }
        }
        return "";
    }

    private static void validateNbtSensitiveRules() {
        if (!safeBool(() -> SpiceOfLifeBerryConfig.SERVER.nbtSensitiveFoodEnabled.get(), true)) {
            return;
        }
        for (String entry : safeList(() -> SpiceOfLifeBerryConfig.SERVER.nbtSensitiveFoodRules.get())) {
            String[] parts = entry.split("=", 2);
            // Entries without "=" or with an unparseable id are reported as badly formatted.
            if (parts.length < 2 || ResourceLocation.tryParse(parts[0].trim()) == null) {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.nbt_rule_bad_format", entry);
                continue;
            }
            // Reported when the ruled id is not in the index. This also happens when the item
            // exists but was not detected or listed as food.
            if (!FOODS.containsKey(parts[0].trim())) {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.nbt_rule_item_missing", parts[0].trim());
            }
        }
    }

    private static void addListEntries(List<? extends String> raw, FoodSource source) {
        for (String entry : raw) {
            // Entries are trimmed before parsing. Unparseable ids and ids missing from the
            // registry each produce a diagnostic and are skipped.
            ResourceLocation id = ResourceLocation.tryParse(entry.trim());
            if (id == null) {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.list_bad_item_id", entry);
                continue;
            }
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty()) {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.item_missing", id.toString());
            } else {
                // Items without a food component are still added, marked manual, and reported.
                boolean manual = new ItemStack(item.get()).get(DataComponents.FOOD) == null;
                add(id, source, manual, null);
                if (manual) {
                    addDiagnostic("spice_of_life_berry.editor.diagnostic.manual_item_added", id.toString());
                }
            }
        }
    }

    private static void addOverrideEntries(List<? extends String> raw, FoodSource source) {
        for (String entry : raw) {
            // Only the id before "=" is used here; the value is not read. Any override entry
            // therefore puts its item into the index.
            String[] parts = entry.split("=", 2);
            if (parts.length == 0) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(parts[0].trim());
            if (id == null) {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.override_bad_item_id", entry);
                continue;
            }
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty()) {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.override_item_missing", id.toString());
            } else {
                boolean manual = new ItemStack(item.get()).get(DataComponents.FOOD) == null;
                add(id, source, manual, null);
            }
        }
    }

    // Sources declared earlier in FoodSource take priority over later ones.
    private static void add(ResourceLocation id, FoodSource source, boolean manual, String detail) {
        String key = id.toString();
        FoodInfo old = FOODS.get(key);
        // Example: an apple first added as FOOD_PROPERTIES (0) keeps that source when the
        // whitelist (6) adds it again. An item first added from the whitelist is replaced when the
        // forced list (4) adds it. An equal source never replaces, so the first tag that found an
        // item keeps its detail.
        if (old == null || old.source().ordinal() > source.ordinal()) {
            FOODS.put(key, new FoodInfo(source, manual, detail == null ? "" : detail));
        }
    }

    private static boolean isAutoDetectedFood(Item item, ItemStack stack) {
        // Both a food component and visibleNutrition above zero are required, so a food showing
        // zero nutrition is left out.
        return stack.get(DataComponents.FOOD) != null && FoodItemRules.visibleNutrition(stack) > 0;
    }

    private static void scanFoodLikeTags() {
        try {
            for (TagKey<Item> key : BuiltInRegistries.ITEM.getTagNames().toList()) {
                String tagText = key.location().toString().toLowerCase(Locale.ROOT);
                // Tag ids are lower-cased and matched by substring, so tags such as
                // "c:foods/fruit" or "mymod:meat_dishes" qualify. Matching items are recorded with
                // source TAG and the tag id as detail.
                if (!tagText.contains("food")
                        && !tagText.contains("edible")
                        && !tagText.contains("meal")
                        && !tagText.contains("soup")
                        && !tagText.contains("drink")
                        && !tagText.contains("fruit")
                        && !tagText.contains("meat")) {
                    continue;
                }

                for (Item item : BuiltInRegistries.ITEM) {
                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                    if (id == null) {
                        continue;
                    }
                    ItemStack stack = new ItemStack(item);
                    if (stack.is(key) && isAutoDetectedFood(item, stack)) {
                        add(id, FoodSource.TAG, false, key.location().toString());
                    }
                }
            }
        } catch (Exception e) {
            // Failures here are logged at debug level only, and entries added before the failure
            // remain.
            SpiceOfLifeBerry.LOGGER.debug("Spice of Life Berry could not scan optional food-like tags.", e);
        }
    }

    private static List<ResourceLocation> detectionTags() {
        List<ResourceLocation> out = new ArrayList<>();
        for (String raw : safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodDetectionTags.get())) {
            String value = raw.trim();
            // The leading "#" is optional, so "#c:foods" and "c:foods" name the same tag.
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) {
                out.add(id);
            } else {
                addDiagnostic("spice_of_life_berry.editor.diagnostic.invalid_food_tag", "#" + raw);
            }
        }
        return out;
    }

    private static boolean isLoadedTag(ResourceLocation tagId) {
        if (tagId == null) {
            return false;
        }
        try {
            // A linear scan over all item tag names, repeated for each tag checked.
            return BuiltInRegistries.ITEM.getTagNames().anyMatch(tag -> tag.location().equals(tagId));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean itemTagsReady() {
        try {
            // The presence of any tag name is taken to mean tags are bound. An exception counts as
            // not ready.
            return BuiltInRegistries.ITEM.getTagNames().findAny().isPresent();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean includeFoodPropertiesItems() {
        // Fixed at true, so reload always runs the food-component scan.
        return true;
    }

    private static boolean includeFoodTags() {
        return true;
    }

    private static boolean rescanFoodOnDatapackReload() {
        // Fixed at true, so reloadIfConfigured always rebuilds.
        return true;
    }

    /**
     * Any exception from the getter, including one from a config that is not yet loaded, yields an
     * empty list. Callers then simply see no entries.
     */
    private static List<? extends String> safeList(ListGetter getter) {
        try {
            return getter.get();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Any exception from the getter yields the given fallback.
     */
    private static boolean safeBool(BoolGetter getter, boolean fallback) {
        try {
            return getter.get();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private interface ListGetter {
        List<? extends String> get();
    }

    private interface BoolGetter {
        boolean get();
    }

    /**
     * Declaration order is the priority used by add, and a lower ordinal wins. Moving a constant
     * changes which source an item reports.
     */
    private enum FoodSource {
        FOOD_PROPERTIES,
        TAG,
        CATEGORY_ITEM,
        CATEGORY_TAG,
        FORCED_LIST,
        CONFIGURED_POOL,
        WHITELIST,
        NUTRITION_OVERRIDE,
        STACK_OVERRIDE,
        EAT_TIME_OVERRIDE,
    }

    /**
     * manual marks items added without a food component. detail holds the tag or category id, or
     * "" when there is none.
     */
    private record FoodInfo(FoodSource source, boolean manual, String detail) {
    }

    /**
     * Outcomes of addForcedFoodEntry, including the reasons no entry was added.
     */
    public enum AddResult {
        ADDED_AUTO_FOOD,
        ADDED_MANUAL_FOOD,
        INVALID_ID,
        NOT_FOUND,
        ALREADY_EXISTS,
    }
}
