/*
 * Tracks, per player in persistent NBT, which items have been seen and which foods are unlocked
 * for cravings, and narrows craving candidates to unlocked foods. Items enter the discovered set
 * through inventory scans, mob drops or single-stack calls. Each item can unlock itself as a food
 * and fire configured item rules, and a grown discovered set triggers a recompute that unlocks the
 * output of any cached food recipe whose ingredients all match discovered items. Advancement and
 * quest rules add further unlocks, and command calls force-unlock or lock foods, with the lock set
 * blocking both unlockFood and the recipe recompute. Recipe data is cached statically for all
 * players and rebuilt when the recipe manager changes or the refresh interval passes.
 */
package com.zalroza.spiceoflifeberry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

public final class CravingUnlockManager {
    /**
     * Keys inside the player's craving root tag; each holds a list of string ids that readSet and
     * writeSet read and replace as a whole.
     */
    private static final String DISCOVERED_ITEMS = "CravingDiscoveredItems";
    private static final String UNLOCKED_FOODS = "CravingUnlockedFoods";
    private static final String COMMAND_LOCKED_FOODS = "CravingCommandLockedFoods";
    /**
     * Only read here, never written or removed, so its ids keep returning on each recompute.
     */
    private static final String LEGACY_DISCOVERED_FOODS = "DiscoveredFoods";

    /**
     * Shared by every player and replaced together by ensureRecipeCache; cachedManager starts
     * null, so the first call always rebuilds.
     */
    private static RecipeManager cachedManager;
    private static List<RecipeEntry> cachedFoodRecipes = List.of();
    private static Map<String, Integer> cachedComplexity = Map.of();
    private static Set<String> cachedRawCookingInputs = Set.of();
    private static int cachedAtServerTick = Integer.MIN_VALUE;

    /**
     * Deduplication keys for skipped-recipe warnings; once 128 distinct keys are stored, later
     * failures are no longer logged.
     */
    private static final Set<String> WARNED_RECIPE_FAILURES = new HashSet<>();
    private static final int MAX_RECIPE_FAILURE_WARNINGS = 128;

    private CravingUnlockManager() {
    }

    /**
     * Walks every inventory slot but recomputes recipe unlocks only when a new item id was
     * recorded; the rule, advancement, quest and empty-craving refresh steps run on every call.
     */
    public static void scanInventory(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                changed |= rememberItem(player, stack);
            }
        }
        if (changed) {
            recomputeRecipeUnlocks(player);
        }
        checkConfiguredItemUnlocks(player);
        checkConfiguredAdvancementUnlocks(player);
        FtbQuestsCompat.rescanCompletedQuests(player);
        PlayerCravings.refreshEmptyCravingsAfterUnlock(player);
    }

    /**
     * Null or empty stacks are skipped; unlike scanInventory this does not check advancements or
     * quests and does not refresh empty cravings.
     */
    public static void rememberMobDrops(ServerPlayer player, Collection<ItemStack> drops) {
        if (player == null || !SpiceOfLifeBerryConfig.SERVER.mobDropIngredientUnlocksEnabled.get()) {
            return;
        }

        boolean changed = false;
        for (ItemStack stack : drops) {
            if (stack != null && !stack.isEmpty()) {
                changed |= rememberItem(player, stack);
            }
        }

        if (changed) {
            recomputeRecipeUnlocks(player);
        }
    }

    public static void rememberInventoryItem(ServerPlayer player, ItemStack stack) {
        if (rememberItem(player, stack)) {
            recomputeRecipeUnlocks(player);
        }
    }

    /**
     * Returns true only when the item id is new to the discovered set. Direct food unlocking and
     * item rules run even for items already seen, and their outcome does not affect the return
     * value.
     */
    private static boolean rememberItem(ServerPlayer player, ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }

        CompoundTag root = PlayerCravings.root(player);
        Set<String> discovered = readSet(root, DISCOVERED_ITEMS);
        // readSet returns a detached copy, so the grown set must be written back to persist.
        boolean changed = discovered.add(id.toString());
        if (changed) {
            writeSet(root, DISCOVERED_ITEMS, discovered);
        }

        if (SpiceOfLifeBerryConfig.SERVER.directFoodDiscoveryUnlocksEnabled.get() && FoodDetectionManager.isKnownFood(stack)) {
            unlockFood(player, id.toString());
        }

        if (SpiceOfLifeBerryConfig.SERVER.itemCravingUnlocksEnabled.get()) {
            applyConfiguredRules(player, id.toString(), SpiceOfLifeBerryConfig.SERVER.itemCravingUnlockRules.get(), RuleType.ITEM);
        }

        return changed;
    }

    public static void recomputeRecipeUnlocks(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.ingredientCravingUnlocksEnabled.get()) {
            return;
        }

        ensureRecipeCache(player);

        CompoundTag root = PlayerCravings.root(player);
        Set<String> discoveredIds = readSet(root, DISCOVERED_ITEMS);
        // Returns before the legacy merge, so legacy ids are not merged for a player with nothing
        // discovered.
        if (discoveredIds.isEmpty()) {
            return;
        }

        // One single-count stack per discovered id is enough, since ingredients are tested against
        // item type only; ids that fail to parse are dropped.
        List<ItemStack> discoveredStacks = new ArrayList<>();
        for (String idString : discoveredIds) {
            ResourceLocation id = ResourceLocation.tryParse(idString);
            if (id == null) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item != null) {
                discoveredStacks.add(new ItemStack(item));
            }
        }

        Set<String> unlocked = readSet(root, UNLOCKED_FOODS);
        boolean changed = false;

        // Command-locked foods are never added. Legacy ids are merged as-is, without the known-food
        // check that unlockFood applies, and only while direct discovery unlocks are on, since
        // PlayerCravings writes that key for every food held or eaten.
        Set<String> locked = readSet(root, COMMAND_LOCKED_FOODS);
        Set<String> legacyDiscovered = readSet(root, LEGACY_DISCOVERED_FOODS);
        legacyDiscovered.removeAll(locked);
        if (SpiceOfLifeBerryConfig.SERVER.directFoodDiscoveryUnlocksEnabled.get() && unlocked.addAll(legacyDiscovered)) {
            changed = true;
        }

        // Several cached recipes can share an output; once one succeeds, the contains check skips
        // the rest.
        for (RecipeEntry entry : cachedFoodRecipes) {
            if (unlocked.contains(entry.outputId()) || locked.contains(entry.outputId())) {
                continue;
            }

            // Any food recipe whose every ingredient matches some discovered item unlocks its
            // output.
            if (RecipeScanSafety.testSafely(entry, value -> hasAllIngredientTypes(value.ingredients(), discoveredStacks), CravingUnlockManager::warnSkippedRecipe)) {
                // add is evaluated first so the short-circuit never skips it.
                changed = unlocked.add(entry.outputId()) || changed;
            }
        }

        if (changed) {
            writeSet(root, UNLOCKED_FOODS, unlocked);
        }
    }

    /**
     * Each non-empty ingredient needs at least one matching discovered stack, and counts are
     * ignored. For example, a recipe of wheat, wheat and egg passes once wheat and egg have each
     * been discovered. An empty list passes, but collectRecipe never caches a recipe without
     * ingredients.
     */
    private static boolean hasAllIngredientTypes(List<Ingredient> ingredients, List<ItemStack> discoveredStacks) {
        for (Ingredient ingredient : ingredients) {
            if (ingredient == null || ingredient.isEmpty()) {
                continue;
            }

            boolean matched = false;
            for (ItemStack stack : discoveredStacks) {
                if (ingredient.test(stack)) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                return false;
            }
        }

        return true;
    }

    /**
     * With no unlock source configured, the same candidate list is returned untouched. Otherwise
     * unlocks are refreshed from every source first, then a new list keeps candidate order and
     * drops ids not unlocked, which can leave it empty.
     */
    public static List<String> filterUnlocked(ServerPlayer player, List<String> candidates) {
        if (!unlockFilteringEnabled()) {
            return candidates;
        }

        if (SpiceOfLifeBerryConfig.SERVER.ingredientCravingUnlocksEnabled.get()) {
            recomputeRecipeUnlocks(player);
        }

        checkConfiguredItemUnlocks(player);
        checkConfiguredAdvancementUnlocks(player);
        FtbQuestsCompat.rescanCompletedQuests(player);

        Set<String> unlocked = readSet(PlayerCravings.root(player), UNLOCKED_FOODS);

        List<String> out = new ArrayList<>(candidates);
        out.removeIf(id -> !unlocked.contains(id));
        return out;
    }

    /**
     * True when any source could add unlocks; the rule-based sources count only when enabled with
     * a non-empty rule list.
     */
    private static boolean unlockFilteringEnabled() {
        if (SpiceOfLifeBerryConfig.SERVER.ingredientCravingUnlocksEnabled.get()) {
            return true;
        }
        if (SpiceOfLifeBerryConfig.SERVER.directFoodDiscoveryUnlocksEnabled.get()) {
            return true;
        }
        if (SpiceOfLifeBerryConfig.SERVER.itemCravingUnlocksEnabled.get()
                && !SpiceOfLifeBerryConfig.SERVER.itemCravingUnlockRules.get().isEmpty()) {
            return true;
        }
        if (SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlocksEnabled.get()
                && !SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlockRules.get().isEmpty()) {
            return true;
        }
        return SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlocksEnabled.get()
                && !SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlockRules.get().isEmpty();
    }

    /**
     * The id is normalized by parsing, so a bare "apple" is stored as "minecraft:apple". Returns
     * false for unparsable ids, ids that are not known foods, command-locked foods, and foods
     * already unlocked.
     */
    public static boolean unlockFood(ServerPlayer player, String foodId) {
        ResourceLocation parsed = ResourceLocation.tryParse(foodId);
        if (parsed == null || !FoodDetectionManager.isKnownFoodId(parsed.toString())) {
            return false;
        }

        CompoundTag root = PlayerCravings.root(player);
        if (readSet(root, COMMAND_LOCKED_FOODS).contains(parsed.toString())) {
            return false;
        }

        Set<String> unlocked = readSet(root, UNLOCKED_FOODS);
        boolean changed = unlocked.add(parsed.toString());
        if (changed) {
            writeSet(root, UNLOCKED_FOODS, unlocked);
        }
        return changed;
    }

    /**
     * The lock is cleared before calling unlockFood so its lock check passes; the return reports
     * only whether the unlocked set grew.
     */
    public static boolean forceUnlockFood(ServerPlayer player, String foodId) {
        ResourceLocation parsed = ResourceLocation.tryParse(foodId);
        if (parsed == null || !FoodDetectionManager.isKnownFoodId(parsed.toString())) {
            return false;
        }

        CompoundTag root = PlayerCravings.root(player);
        Set<String> locked = readSet(root, COMMAND_LOCKED_FOODS);
        if (locked.remove(parsed.toString())) {
            writeSet(root, COMMAND_LOCKED_FOODS, locked);
        }

        boolean changed = unlockFood(player, parsed.toString());
        if (changed) {
            PlayerCravings.refreshEmptyCravingsAfterUnlock(player);
        }
        return changed;
    }

    /**
     * Moves a food from the unlocked set into the locked set; returns false only when it was
     * already locked and not unlocked.
     */
    public static boolean lockFood(ServerPlayer player, String foodId) {
        ResourceLocation parsed = ResourceLocation.tryParse(foodId);
        if (parsed == null || !FoodDetectionManager.isKnownFoodId(parsed.toString())) {
            return false;
        }

        CompoundTag root = PlayerCravings.root(player);
        Set<String> unlocked = readSet(root, UNLOCKED_FOODS);
        boolean removed = unlocked.remove(parsed.toString());
        if (removed) {
            writeSet(root, UNLOCKED_FOODS, unlocked);
        }

        Set<String> locked = readSet(root, COMMAND_LOCKED_FOODS);
        boolean added = locked.add(parsed.toString());
        if (added) {
            writeSet(root, COMMAND_LOCKED_FOODS, locked);
        }

        return removed || added;
    }

    /**
     * Sorted by string order and returned as an unmodifiable copy.
     */
    public static List<String> unlockedFoods(ServerPlayer player) {
        List<String> result = new ArrayList<>(readSet(PlayerCravings.root(player), UNLOCKED_FOODS));
        result.sort(String::compareTo);
        return List.copyOf(result);
    }

    /**
     * The legacy key is kept, so the next recompute merges those ids back into the unlocked set
     * while direct discovery unlocks are on.
     */
    public static void clearUnlocks(ServerPlayer player) {
        // Dropping the discovered items means recipe unlocks only return after those items are
        // seen again.
        CompoundTag root = PlayerCravings.root(player);
        root.remove(DISCOVERED_ITEMS);
        root.remove(UNLOCKED_FOODS);
        root.remove(COMMAND_LOCKED_FOODS);
    }

    public static int unlockedFoodCount(ServerPlayer player) {
        return readSet(PlayerCravings.root(player), UNLOCKED_FOODS).size();
    }

    /**
     * The fewest distinct ingredient kinds among the cached food recipes for this output, or 0
     * when none is cached. For example, recipes of {wheat, wheat, egg} and {wheat, egg, sugar}
     * give 2 and 3, so 2 is returned.
     */
    public static int recipeComplexity(ServerPlayer player, String foodId) {
        ensureRecipeCache(player);
        return Math.max(0, cachedComplexity.getOrDefault(foodId, 0));
    }

    /**
     * True when the id appears as a possible input of a smelting, smoking or campfire recipe whose
     * output is a known food.
     */
    public static boolean isCookingInput(ServerPlayer player, String foodId) {
        ensureRecipeCache(player);
        return cachedRawCookingInputs.contains(foodId);
    }

    /**
     * Re-applies item rules to every discovered id, so rules added after an item was first seen
     * still take effect; the full rule list is reparsed for each id.
     */
    public static void checkConfiguredItemUnlocks(ServerPlayer player) {
        if (player == null || !SpiceOfLifeBerryConfig.SERVER.itemCravingUnlocksEnabled.get()) {
            return;
        }

        Set<String> discovered = readSet(PlayerCravings.root(player), DISCOVERED_ITEMS);
        if (discovered.isEmpty()) {
            return;
        }

        for (String itemId : discovered) {
            applyConfiguredRules(player, itemId, SpiceOfLifeBerryConfig.SERVER.itemCravingUnlockRules.get(), RuleType.ITEM);
        }
    }

    public static void onFtbQuestCompleted(ServerPlayer player, String questCode) {
        if (player == null || !SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlocksEnabled.get()) {
            return;
        }
        applyConfiguredRules(player, questCode, SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlockRules.get(), RuleType.FTB_QUEST);
    }

    /**
     * Rules whose trigger is not a parseable id or names an advancement the server does not have
     * are skipped silently.
     */
    public static void checkConfiguredAdvancementUnlocks(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlocksEnabled.get()) {
            return;
        }

        for (String raw : SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlockRules.get()) {
            UnlockRule rule = parseRule(raw, RuleType.ADVANCEMENT);
            if (rule == null) {
                continue;
            }

            ResourceLocation advancementId = ResourceLocation.tryParse(rule.trigger());
            if (advancementId == null) {
                continue;
            }

            AdvancementHolder advancement = player.server.getAdvancements().get(advancementId);
            if (advancement == null) {
                continue;
            }

            if (player.getAdvancements().getOrStartProgress(advancement).isDone()) {
                unlockFoods(player, rule.foods());
            }
        }
    }

    /**
     * Both sides are normalized before comparing, and every matching rule unlocks its foods, so
     * several rules can fire for one trigger.
     */
    private static void applyConfiguredRules(ServerPlayer player, String trigger, List<? extends String> rawRules, RuleType type) {
        if (player == null || trigger == null || rawRules == null || rawRules.isEmpty()) {
            return;
        }

        String normalizedTrigger = normalizeTrigger(trigger, type);
        for (String raw : rawRules) {
            UnlockRule rule = parseRule(raw, type);
            if (rule == null) {
                continue;
            }

            if (normalizeTrigger(rule.trigger(), type).equals(normalizedTrigger)) {
                unlockFoods(player, rule.foods());
            }
        }
    }

    /**
     * Splits at the first '=' and then on '|' or ','. For example,
     * "minecraft:wheat=minecraft:bread|minecraft:cake" gives trigger "minecraft:wheat" and foods
     * bread and cake. Food ids are not checked here; unlockFood rejects unknown ones. Only a
     * missing '=' or a blank side logs a warning, and the other rejections return null silently.
     */
    private static UnlockRule parseRule(String raw, RuleType type) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String[] split = raw.split("=", 2);
        if (split.length != 2 || split[0].isBlank() || split[1].isBlank()) {
            SpiceOfLifeBerry.LOGGER.warn("Invalid {} craving unlock rule '{}'; expected trigger=food_id|food_id", type.logName, raw);
            return null;
        }

        // The stored trigger is already normalized; normalizing it again in applyConfiguredRules
        // leaves it unchanged.
        String trigger = normalizeTrigger(split[0], type);
        if (trigger.isBlank()) {
            return null;
        }

        List<String> foods = new ArrayList<>();
        for (String value : split[1].split("[|,]")) {
            String food = value.trim();
            if (!food.isBlank()) {
                foods.add(food);
            }
        }

        if (foods.isEmpty()) {
            return null;
        }

        return new UnlockRule(trigger, List.copyOf(foods));
    }

    /**
     * All types are trimmed and lowercased; quest triggers also lose a leading "0x" and all
     * dashes, underscores and spaces. For example, " 0x1A2B-3C4D " becomes "1a2b3c4d".
     */
    private static String normalizeTrigger(String trigger, RuleType type) {
        String value = trigger == null ? "" : trigger.trim().toLowerCase(java.util.Locale.ROOT);

        if (type == RuleType.FTB_QUEST) {
            if (value.startsWith("0x")) {
                value = value.substring(2);
            }
            value = value.replace("-", "").replace("_", "").replace(" ", "");
        }

        return value;
    }

    private static void unlockFoods(ServerPlayer player, List<String> foods) {
        for (String food : foods) {
            unlockFood(player, food);
        }
    }

    /**
     * Reuses the cache while the manager is the same object and fewer than the refresh interval's
     * ticks have passed; the interval is floored at 20, so a configured 5 acts as 20. Results are
     * built in locals and swapped in only after the whole scan completes.
     */
    private static synchronized void ensureRecipeCache(ServerPlayer player) {
        RecipeManager manager = player.server.getRecipeManager();
        int serverTick = player.server.getTickCount();
        int refreshTicks = Math.max(20, SpiceOfLifeBerryConfig.SERVER.cravingRecipeCacheRefreshTicks.get());
        if (manager == cachedManager && serverTick - cachedAtServerTick < refreshTicks) {
            return;
        }

        List<RecipeEntry> entries = new ArrayList<>();
        Map<String, Integer> complexity = new HashMap<>();
        Set<String> rawCookingInputs = new LinkedHashSet<>();

        // Each recipe is visited through RecipeScanSafety, with warnSkippedRecipe as its failure
        // callback.
        RecipeScanSafety.forEachFromSourceSafely(manager::getRecipes, recipeHolder -> {
            if (recipeHolder == null) {
                return;
            }

            Recipe<?> recipe = recipeHolder.value();
            if (recipe == null) {
                return;
            }

            RecipeType<?> type = recipe.getType();
            boolean cooking = type == RecipeType.SMELTING || type == RecipeType.SMOKING || type == RecipeType.CAMPFIRE_COOKING;
            collectRecipe(player, recipe, cooking, entries, complexity, rawCookingInputs);
        }, CravingUnlockManager::warnSkippedRecipe);

        cachedManager = manager;
        cachedFoodRecipes = List.copyOf(entries);
        cachedComplexity = Map.copyOf(complexity);
        cachedRawCookingInputs = Set.copyOf(rawCookingInputs);
        cachedAtServerTick = serverTick;
    }

    /**
     * Only recipes whose result is a known food are kept; every accumulator is updated only at the
     * end, after all ingredients have been read.
     */
    private static void collectRecipe(ServerPlayer player, Recipe<?> recipe, boolean cooking, List<RecipeEntry> entries, Map<String, Integer> complexity, Set<String> rawCookingInputs) {
        ItemStack output = recipe.getResultItem(player.level().registryAccess());
        if (output == null || output.isEmpty() || !FoodDetectionManager.isKnownFood(output)) {
            return;
        }

        ResourceLocation outputId = BuiltInRegistries.ITEM.getKey(output.getItem());
        if (outputId == null) {
            return;
        }

        List<Ingredient> ingredients = new ArrayList<>();
        Set<String> uniqueIngredientSignatures = new HashSet<>();
        Set<String> recipeRawCookingInputs = new LinkedHashSet<>();

        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient == null || ingredient.isEmpty()) {
                continue;
            }

            ItemStack[] possibleItems = ingredient.getItems();
            if (possibleItems == null) {
                // Throwing here abandons this recipe before anything is added to the shared
                // accumulators.
                throw new IllegalStateException("Recipe ingredient returned a null item array");
            }
            ingredients.add(ingredient);
            // Ingredients that accept the same set of items share one signature, so a repeated
            // ingredient adds no complexity.
            uniqueIngredientSignatures.add(ingredientSignature(possibleItems));

            if (cooking) {
                for (ItemStack possible : possibleItems) {
                    if (possible == null || possible.isEmpty()) {
                        continue;
                    }
                    ResourceLocation inputId = BuiltInRegistries.ITEM.getKey(possible.getItem());
                    if (inputId != null) {
                        recipeRawCookingInputs.add(inputId.toString());
                    }
                }
            }
        }

        if (ingredients.isEmpty()) {
            return;
        }

        entries.add(new RecipeEntry(outputId.toString(), List.copyOf(ingredients)));
        int score = Math.max(1, uniqueIngredientSignatures.size());
        // When several recipes make the same food, the lowest score is kept.
        complexity.merge(outputId.toString(), score, Math::min);
        rawCookingInputs.addAll(recipeRawCookingInputs);
    }

    /**
     * Sorted ids joined by '|'. For example, an ingredient accepting sugar or egg gives
     * "minecraft:egg|minecraft:sugar", whatever order the items come in.
     */
    private static String ingredientSignature(ItemStack[] possibleItems) {
        List<String> ids = new ArrayList<>();
        for (ItemStack possible : possibleItems) {
            if (possible == null || possible.isEmpty()) {
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(possible.getItem());
            if (id != null) {
                ids.add(id.toString());
            }
        }

        ids.sort(String::compareTo);
        return String.join("|", ids);
    }

    /**
     * One warning per distinct key, built from the context class, failure class, origin and
     * message, so a recipe failing the same way on every rebuild is logged once.
     */
    private static void warnSkippedRecipe(Object context, Throwable failure) {
        String contextName = context == null ? "recipe iteration" : context.getClass().getName();
        String origin = failureOrigin(failure);
        String key = contextName + "|" + failure.getClass().getName() + "|" + origin + "|" + failure.getMessage();

        synchronized (WARNED_RECIPE_FAILURES) {
            if (WARNED_RECIPE_FAILURES.size() >= MAX_RECIPE_FAILURE_WARNINGS || !WARNED_RECIPE_FAILURES.add(key)) {
                return;
            }
        }

        SpiceOfLifeBerry.LOGGER.warn(
                "Skipping an incompatible recipe during craving-unlock scanning (context: {}, origin: {}, error: {})",
                contextName,
                origin,
                failure.toString()
        );
    }

    /**
     * Reports the first stack frame outside java.* and the two scanning classes; if every frame is
     * one of those, it falls back to the top frame, and to "unknown" when the trace is empty.
     */
    private static String failureOrigin(Throwable failure) {
        for (StackTraceElement frame : failure.getStackTrace()) {
            String className = frame.getClassName();
            if (className.startsWith("java.")
                    || className.equals(RecipeScanSafety.class.getName())
                    || className.equals(CravingUnlockManager.class.getName())) {
                continue;
            }
            return className + "." + frame.getMethodName() + ":" + frame.getLineNumber();
        }
        return failure.getStackTrace().length == 0 ? "unknown" : failure.getStackTrace()[0].toString();
    }

    /**
     * Returns a fresh mutable set in stored order; a missing key yields an empty set, and changes
     * persist only through writeSet.
     */
    private static Set<String> readSet(CompoundTag root, String key) {
        Set<String> out = new LinkedHashSet<>();
        ListTag list = root.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getString(i));
        }
        return out;
    }

    /**
     * Replaces the whole list under the key, so the written set becomes the complete stored
     * contents.
     */
    private static void writeSet(CompoundTag root, String key, Set<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        root.put(key, list);
    }

    /**
     * logName appears only in the invalid-rule warning.
     */
    private enum RuleType {
        ITEM("item"),
        ADVANCEMENT("advancement"),
        FTB_QUEST("FTB quest");

        private final String logName;

        RuleType(String logName) {
            this.logName = logName;
        }
    }

    /**
     * trigger is already normalized; foods are trimmed, non-blank and not yet validated.
     */
    private record UnlockRule(String trigger, List<String> foods) {
    }

    /**
     * The output id and the non-empty ingredients of one food recipe, tested by
     * recomputeRecipeUnlocks against discovered items.
     */
    private record RecipeEntry(String outputId, List<Ingredient> ingredients) {
    }
}
