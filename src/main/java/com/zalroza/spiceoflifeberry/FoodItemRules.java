/*
 * Decides per-item food rules for the mod: nutrition overrides and a fractional value for
 * plantable foods, per-item stack caps, eat-time multipliers, and the trimming of oversized food
 * stacks in a player's inventory. Nutrition and stack queries first check for values held in
 * FoodRulesClientMirror, and eat-time queries do so as well; otherwise they read and re-parse the
 * server config on every call. An IllegalStateException from an unloaded config is caught, and a
 * neutral or vanilla fallback is returned. A thread-local consumed-stack context lets
 * activeNutritionOverride answer without a stack argument. Callers must bracket it with
 * beginConsumedStackContext and clearConsumedStackContext on the same thread.
 */
package com.zalroza.spiceoflifeberry;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Shared policy for Spice of Life Berry's hybrid food definition and per-item modifiers.
 *
 * <p>Food stack behavior is limited to recognized food items.</p>
 */
public final class FoodItemRules {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private FoodItemRules() {
    }

    /**
     * Per-thread copy of the stack being eaten. Storing a copy means that shrinking or changing
     * the original stack afterwards does not alter what the context reports.
     */
    private static final ThreadLocal<ItemStack> ACTIVE_CONSUMED_STACK = new ThreadLocal<>();
    /**
     * Set by vanillaNutrition while it reads the FOOD component, so activeNutritionOverride
     * returns empty during that read. The initial value of false means get never yields null.
     */
    private static final ThreadLocal<Boolean> BYPASS_ACTIVE_NUTRITION_OVERRIDE = ThreadLocal.withInitial(() -> false);

    /**
     * A null or empty stack clears the context instead of storing it. Each call should be matched
     * by clearConsumedStackContext, or a stale stack stays visible to later work on this thread.
     */
    public static void beginConsumedStackContext(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            ACTIVE_CONSUMED_STACK.remove();
        } else {
            ACTIVE_CONSUMED_STACK.set(stack.copy());
        }
    }

    public static void clearConsumedStackContext() {
        ACTIVE_CONSUMED_STACK.remove();
    }

    /**
     * Checks in order: the bypass flag, then the stored stack, then the explicit item override,
     * then the plantable rule. The first value found is floored, so an override of 7.9 yields 7
     * here, while nutritionOverride rounds the same value to 8.
     */
    public static OptionalInt activeNutritionOverride() {
        if (Boolean.TRUE.equals(BYPASS_ACTIVE_NUTRITION_OVERRIDE.get())) {
            return OptionalInt.empty();
        }
        ItemStack stack = ACTIVE_CONSUMED_STACK.get();
        if (stack == null || stack.isEmpty()) {
            return OptionalInt.empty();
        }
        OptionalDouble value = nutritionOverrideDouble(stack);
        if (value.isEmpty()) {
            value = plantableNutrition(stack);
        }
        if (value.isEmpty()) {
            return OptionalInt.empty();
        }
        // Vanilla FoodData is integer-based. Floor here so a fractional value such as 0.5 is not rounded up to 1.
        return OptionalInt.of((int) Math.floor(Math.max(0.0D, value.getAsDouble())));
    }

    /**
     * When no context is set, a null stack is passed straight to the data-safety check.
     */
    public static boolean activeConsumedStackIsDataSensitive() {
        return ItemStackDataSafety.isDataSensitiveFood(ACTIVE_CONSUMED_STACK.get());
    }

    public static boolean bypassesActiveNutritionOverride() {
        return Boolean.TRUE.equals(BYPASS_ACTIVE_NUTRITION_OVERRIDE.get());
    }

    /**
     * Rounds instead of flooring and clamps to 0..20. For example 2.5 becomes 3 and 0.4 becomes 0.
     */
    public static OptionalInt nutritionOverride(ItemStack stack) {
        OptionalDouble value = nutritionOverrideDouble(stack);
        if (value.isEmpty()) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(clamp(value.getAsDouble(), 0.0D, 20.0D)));
    }

    /**
     * The override list is parsed afresh on each call. Keys are normalized through
     * ResourceLocation, so lookups use the full "namespace:path" form of the item id.
     */
    public static OptionalDouble nutritionOverrideDouble(ItemStack stack) {
        try {
            if (stack == null || stack.isEmpty() || !SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
                return OptionalDouble.empty();
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) {
                return OptionalDouble.empty();
            }
            Map<String, Double> overrides = parseDoubleOverrides(SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides.get(), 0.0D, 20.0D, "food nutrition");
            Double override = overrides.get(id.toString());
            return override == null ? OptionalDouble.empty() : OptionalDouble.of(clamp(override, 0.0D, 20.0D));
        } catch (IllegalStateException ignored) {
            // Config has not been loaded yet.
            return OptionalDouble.empty();
        }
    }

    /**
     * A mirrored value wins when present. Otherwise an explicit item override beats everything,
     * plantable or placeable foods get no cap, and the remaining foods take the stricter of their
     * category limit and nutrition-tier limit. For example, a category limit of 16 with a tier
     * limit of 32 gives 16.
     */
    public static OptionalInt maxStackSize(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return OptionalInt.empty();
        }
        if (FoodRulesClientMirror.hasReceived()) {
            OptionalInt mirrored = FoodRulesClientMirror.maxStackSize(stack);
            if (mirrored.isPresent()) {
                return mirrored;
            }
        }
        // The config may not be loaded yet; in that case fall back to the client mirror data.
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || !SpiceOfLifeBerryConfig.SERVER.enableFoodStackLimits.get()) {
                return OptionalInt.empty();
            }
            if (!isFood(stack)) {
                return OptionalInt.empty();
            }
            // Stacks flagged as data-sensitive are never capped, so their contents are not split
            // or trimmed.
            if (ItemStackDataSafety.isDataSensitiveFood(stack)) {
                return OptionalInt.empty();
            }

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) {
                return OptionalInt.empty();
            }

            // Values are clamped to 1..64 while parsing, and again below as a guard.
            Map<String, Integer> overrides = parseIntOverrides(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides.get(), 1, 64);
            Integer override = overrides.get(id.toString());
            if (override != null) {
                return OptionalInt.of(clamp(override, 1, 64));
            }

            // Plantable or placeable foods keep their normal stack size unless an explicit item override caps them.
            if (isPlantableOrPlaceableFood(stack)) {
                return OptionalInt.empty();
            }

            Integer categoryMax = resolveCategoryStackLimit(stack);
            Integer nutritionMax = resolveNutritionStackLimit(stack);
            int resolved;
            if (categoryMax != null && nutritionMax != null) {
                resolved = Math.min(categoryMax, nutritionMax);
            } else if (categoryMax != null) {
                resolved = categoryMax;
            } else if (nutritionMax != null) {
                resolved = nutritionMax;
            } else {
                // Used only when neither a category nor the nutrition tiers supply a limit. For
                // example, a non-positive nutrition with no limiting category ends here.
                resolved = SpiceOfLifeBerryConfig.SERVER.defaultUncategorizedFoodStackSize.get();
            }
            return OptionalInt.of(clamp(resolved, 1, 64));
        } catch (IllegalStateException ignored) {
            // Falls back to the mirror even if no mirror data has been received, returning
            // whatever it reports.
            return FoodRulesClientMirror.maxStackSize(stack);
        }
    }

    /**
     * Categories without a stack limit are skipped. "first" takes the first category that has a
     * limit, "highest" takes the maximum, and any other rule value takes the minimum. With limits
     * 16 then 32, these give 16, 32 and 16. The result is null when no category sets a limit.
     */
    private static Integer resolveCategoryStackLimit(ItemStack stack) {
        Integer result = null;
        String rule = SpiceOfLifeBerryConfig.SERVER.multiCategoryStackRule.get();
        for (FoodCategory category : FoodCategoryManager.categoriesContainingIfLoaded(stack)) {
            Integer maxStackSize = category.maxStackSize();
            if (maxStackSize == null) {
                continue;
            }
            int value = clamp(maxStackSize, 1, 64);
            if (result == null || "first".equalsIgnoreCase(rule)) {
                result = value;
                if ("first".equalsIgnoreCase(rule)) {
                    break;
                }
            } else if ("highest".equalsIgnoreCase(rule)) {
                result = Math.max(result, value);
            } else {
                result = Math.min(result, value);
            }
        }
        return result;
    }

    /**
     * Fractional values fall into the first tier whose upper bound they do not exceed. For
     * example, 2.5 uses the 3-to-4 tier and 10.5 uses the 11-to-14 tier. Zero or negative
     * nutrition returns null so the category or default limit decides. Tier values are clamped
     * only by the caller.
     */
    private static Integer resolveNutritionStackLimit(ItemStack stack) {
        double nutrition = visibleNutritionDouble(stack);
        if (nutrition <= 0.0D) {
            return null;
        }
        if (nutrition <= 2.0D) return SpiceOfLifeBerryConfig.SERVER.nutritionStack1To2.get();
        if (nutrition <= 4.0D) return SpiceOfLifeBerryConfig.SERVER.nutritionStack3To4.get();
        if (nutrition <= 6.0D) return SpiceOfLifeBerryConfig.SERVER.nutritionStack5To6.get();
        if (nutrition <= 10.0D) return SpiceOfLifeBerryConfig.SERVER.nutritionStack7To10.get();
        if (nutrition <= 14.0D) return SpiceOfLifeBerryConfig.SERVER.nutritionStack11To14.get();
        return SpiceOfLifeBerryConfig.SERVER.nutritionStack15Plus.get();
    }

    /**
     * A non-FoodProperties item is edible only when manual food items may be eaten and it is a known food.
     */
    public static boolean isManualEdibleNonFood(ItemStack stack) {
        try {
            if (stack == null || stack.isEmpty() || !SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
                return false;
            }
            if (!SpiceOfLifeBerryConfig.SERVER.manualFoodItemsCanBeEaten.get()) {
                return false;
            }
            // Items with a vanilla FOOD component are excluded here; they are eaten through the
            // normal path.
            if (stack.get(net.minecraft.core.component.DataComponents.FOOD) != null) {
                return false;
            }
            return FoodDetectionManager.isKnownFood(stack);
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Rounds up, so a plantable value of 0.25 is displayed as 1, whereas activeNutritionOverride
     * floors it to 0.
     */
    public static int visibleNutrition(ItemStack stack) {
        return (int) Math.ceil(Math.max(0.0D, visibleNutritionDouble(stack)));
    }

    /**
     * Once mirror data has arrived, it replaces the local computation entirely.
     */
    public static double visibleNutritionDouble(ItemStack stack) {
        if (FoodRulesClientMirror.hasReceived()) {
            return FoodRulesClientMirror.visibleNutritionDouble(stack);
        }
        try {
            return visibleNutritionDoubleInternal(stack);
        } catch (IllegalStateException ignored) {
            // Config is not loaded yet; fall back to the vanilla food component.
            FoodProperties food = stack == null || stack.isEmpty() ? null : stack.get(net.minecraft.core.component.DataComponents.FOOD);
            return food == null ? 0.0D : Math.max(0.0D, food.nutrition());
        }
    }

    /**
     * Precedence: explicit override, then the plantable rule, then the FOOD component, then 1.0
     * for a recognized food without a component, else 0.
     */
    private static double visibleNutritionDoubleInternal(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0.0D;
        }
        OptionalDouble override = nutritionOverrideDouble(stack);
        if (override.isPresent()) {
            return Math.max(0.0D, override.getAsDouble());
        }
        OptionalDouble plantable = plantableNutrition(stack);
        if (plantable.isPresent()) {
            return Math.max(0.0D, plantable.getAsDouble());
        }
        FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food != null) {
            return Math.max(0.0D, food.nutrition());
        }
        return FoodDetectionManager.isKnownFoodIfLoaded(stack) ? 1.0D : 0.0D;
    }

    /**
     * Raises the bypass flag around the component read so that activeNutritionOverride returns
     * empty if consulted during it. The finally block restores the previous state, so a nested
     * call leaves an outer caller's flag set.
     */
    public static double vanillaNutrition(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0.0D;
        }
        boolean previousBypass = Boolean.TRUE.equals(BYPASS_ACTIVE_NUTRITION_OVERRIDE.get());
        BYPASS_ACTIVE_NUTRITION_OVERRIDE.set(true);
        try {
            FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
            return food == null ? 0.0D : Math.max(0.0D, food.nutrition());
        } catch (RuntimeException ignored) {
            return 0.0D;
        } finally {
            if (previousBypass) {
                BYPASS_ACTIVE_NUTRITION_OVERRIDE.set(true);
            } else {
                BYPASS_ACTIVE_NUTRITION_OVERRIDE.remove();
            }
        }
    }

    /**
     * Server players get both the hunger-effect factor and the starvation factor. Other players
     * get only the client-safe hunger factor, and non-players are unscaled. For example, 6 × 0.5 ×
     * 1.5 gives 4.5, and the result is clamped to 0..20.
     */
    public static double effectiveNutrition(LivingEntity entity, ItemStack stack) {
        double nutrition = visibleNutritionDouble(stack);
        if (entity instanceof ServerPlayer player) {
            nutrition *= HungerRules.hungerEffectFoodEffectiveness(player);
            nutrition *= StarvationRules.foodRestoreMultiplier(player);
        } else if (entity instanceof net.minecraft.world.entity.player.Player player) {
            nutrition *= HungerRules.hungerEffectFoodEffectivenessClientSafe(player);
        }
        return clamp(nutrition, 0.0D, 20.0D);
    }

    /**
     * Resolves seed-like foods through the plantable fractional-value rule.
     */
    public static OptionalDouble plantableNutrition(ItemStack stack) {
        // An exact value from the matching entry wins. Otherwise the value is the full-stack value
        // divided by the stack basis, raised to the configured minimum. For example, 4.0 / 64 =
        // 0.0625 with a minimum of 0.1 yields 0.1.
        try {
            if (stack == null || stack.isEmpty() || !SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
                return OptionalDouble.empty();
            }
            if (!SpiceOfLifeBerryConfig.SERVER.plantableFoodUsesFractionalNutrition.get()) {
                return OptionalDouble.empty();
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) {
                return OptionalDouble.empty();
            }
            PlantableMatch match = plantableMatch(stack);
            if (!match.matches()) {
                return OptionalDouble.empty();
            }
            if (match.exactValue().isPresent()) {
                return OptionalDouble.of(clamp(match.exactValue().getAsDouble(), 0.0D, 20.0D));
            }
            double fullStackValue = SpiceOfLifeBerryConfig.SERVER.plantableFoodFullStackHungerValue.get();
            // The basis is kept at 1 or more so the division below cannot divide by zero.
            int stackBasis = Math.max(1, SpiceOfLifeBerryConfig.SERVER.plantableFoodStackSizeBasis.get());
            double minimumValue = Math.max(0.0D, SpiceOfLifeBerryConfig.SERVER.plantableFoodMinimumHungerRestore.get());
            double dynamicValue = fullStackValue / (double) stackBasis;
            return OptionalDouble.of(clamp(Math.max(minimumValue, dynamicValue), 0.0D, 20.0D));
        } catch (IllegalStateException ignored) {
            return OptionalDouble.empty();
        }
    }

    /**
     * True for placeable known foods and for items matched by the plantable food overrides.
     */
    public static boolean isPlantableOrPlaceableFood(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }

        // Placement is tested first, so a placeable known food counts even without any plantable
        // override entry.
        if (isPlaceableFood(stack)) {
            return true;
        }
        return plantableMatch(stack).matches();
    }

    /**
     * Any BlockItem that FoodDetectionManager recognizes as food counts as placeable.
     */
    private static boolean isPlaceableFood(ItemStack stack) {
        return stack != null
            && !stack.isEmpty()
            && stack.getItem() instanceof BlockItem
            && FoodDetectionManager.isKnownFood(stack);
    }

    /**
     * Entries are tried in list order and the first match wins. An earlier formula-only entry
     * therefore shadows a later entry with an exact value for the same item.
     */
    private static PlantableMatch plantableMatch(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return PlantableMatch.none();
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return PlantableMatch.none();
        }
        String itemId = id.toString();
        try {
            for (String entry : SpiceOfLifeBerryConfig.SERVER.plantableFoodOverrides.get()) {
                PlantableMatch match = plantableEntryMatch(stack, itemId, entry);
                if (match.matches()) {
                    return match;
                }
            }
        } catch (IllegalStateException ignored) {
            // Config not loaded yet.
        }
        return PlantableMatch.none();
    }

    /**
     * Accepts "id", "#tag", "id=value" or "#tag=value". A value that fails to parse still matches
     * and falls back to the formula, and a comma decimal is accepted, so "=0,5" gives 0.5. Blank
     * entries and unparseable ids never match.
     */
    private static PlantableMatch plantableEntryMatch(ItemStack stack, String itemId, String rawEntry) {
        String entry = rawEntry == null ? "" : rawEntry.trim();
        if (entry.isEmpty()) {
            return PlantableMatch.none();
        }

        String[] parts = entry.split("=", 2);
        String target = parts[0].trim();
        boolean tag = target.startsWith("#");
        if (tag) {
            target = target.substring(1).trim();
        }
        ResourceLocation identifier = ResourceLocation.tryParse(target);
        if (identifier == null) {
            return PlantableMatch.none();
        }

        boolean matches = tag ? stack.is(net.minecraft.tags.TagKey.create(Registries.ITEM, identifier)) : itemId.equals(identifier.toString());
        if (!matches) {
            return PlantableMatch.none();
        }
        if (parts.length == 2) {
            try {
                return PlantableMatch.exact(Double.parseDouble(parts[1].trim().replace(',', '.')));
            } catch (NumberFormatException ex) {
                return PlantableMatch.formula();
            }
        }
        return PlantableMatch.formula();
    }

    /**
     * matches false means no rule applies. matches true with an empty exactValue means the formula
     * is used, and a present exactValue is used as-is.
     */
    private record PlantableMatch(boolean matches, OptionalDouble exactValue) {
        static PlantableMatch none() {
            return new PlantableMatch(false, OptionalDouble.empty());
        }

        static PlantableMatch formula() {
            return new PlantableMatch(true, OptionalDouble.empty());
        }

        static PlantableMatch exact(double value) {
            return new PlantableMatch(true, OptionalDouble.of(value));
        }
    }

    /**
     * The multiplier is floored at 0.05 and the result at one tick. For example, 32 ticks × 0.5
     * gives 16. A combined multiplier of 0.01 becomes 0.05, giving 1.6, which rounds to 2.
     */
    public static int adjustedUseDuration(ItemStack stack, LivingEntity entity, int vanillaDuration) {
        try {
            // Once server mirror data has arrived, the duration follows it regardless of the local enabled flag.
            if (!FoodRulesClientMirror.hasReceived() && !SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
                return vanillaDuration;
            }
            if (!isFood(stack)) {
                return vanillaDuration;
            }

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) {
                return vanillaDuration;
            }

            int baseDuration = vanillaDuration;
            if (baseDuration <= 0 && isManualEdibleNonFood(stack)) {
                // Manually edible non-food items get a normal food-length eating time when vanilla provides none.
                baseDuration = 32;
            }

            // Item/category eat-time multiplier, then player-specific multipliers.
            double multiplier = resolvedEatTimeMultiplier(stack);
            // FullHungerHealing applies to any player. The starvation factor applies only on the
            // server side, where a ServerPlayer is present.
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                multiplier *= FullHungerHealing.eatingDurationMultiplier(player, stack);
                if (player instanceof ServerPlayer serverPlayer) {
                    multiplier *= StarvationRules.eatingDurationMultiplier(serverPlayer);
                }
            }

            int adjusted = (int) Math.round(baseDuration * Math.max(0.05D, multiplier));
            return Math.max(1, adjusted);
        } catch (IllegalStateException ignored) {
            return vanillaDuration;
        }
    }

    /**
     * Precedence: mirrored value, then the enable switch, then an item override, then the category
     * rule, then the uncategorized default. Every result is clamped to 0.05..20.
     */
    public static double resolvedEatTimeMultiplier(ItemStack stack) {
        if (FoodRulesClientMirror.hasReceived()) {
            OptionalDouble mirrored = FoodRulesClientMirror.eatTimeMultiplier(stack);
            if (mirrored.isPresent()) {
                return clamp(mirrored.getAsDouble(), 0.05D, 20.0D);
            }
        }
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enableFoodEatTimeMultipliers.get()) {
                return 1.0D;
            }
            if (stack == null || stack.isEmpty()) {
                return 1.0D;
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) {
                return 1.0D;
            }
            Map<String, Double> overrides = parseDoubleOverrides(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides.get(), 0.05D, 20.0D, "food eat-time");
            Double override = overrides.get(id.toString());
            if (override != null) {
                return clamp(override, 0.05D, 20.0D);
            }

            Double result = null;
            String rule = SpiceOfLifeBerryConfig.SERVER.multiCategoryEatTimeRule.get();
            // "first" takes the first category, "fastest" takes the smallest multiplier (the
            // shortest eat time), and any other rule takes the largest. A category without its own
            // multiplier still takes part, using the category default.
            for (FoodCategory category : FoodCategoryManager.categoriesContainingIfLoaded(stack)) {
                double value = category.eatTimeMultiplier() == null ? SpiceOfLifeBerryConfig.SERVER.defaultCategoryEatTimeMultiplier.get() : category.eatTimeMultiplier();
                value = clamp(value, 0.05D, 20.0D);
                if (result == null || "first".equalsIgnoreCase(rule)) {
                    result = value;
                    if ("first".equalsIgnoreCase(rule)) {
                        break;
                    }
                } else if ("fastest".equalsIgnoreCase(rule)) {
                    result = Math.min(result, value);
                } else {
                    result = Math.max(result, value);
                }
            }
            return clamp(result == null ? SpiceOfLifeBerryConfig.SERVER.defaultUncategorizedEatTimeMultiplier.get() : result, 0.05D, 20.0D);
        } catch (IllegalStateException ignored) {
            return 1.0D;
        }
    }

    /**
     * Every 20 ticks, trims food stacks above their limit and moves the excess into empty inventory slots,
     * dropping whatever does not fit.
     */
    public static void normalizePlayerFoodStacks(ServerPlayer player) {
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || !SpiceOfLifeBerryConfig.SERVER.enableFoodStackLimits.get()) {
                return;
            }
        } catch (IllegalStateException ignored) {
            return;
        }

        if (player.tickCount % 20 != 0) {
            return;
        }
        Inventory inventory = player.getInventory();
        // The scan covers every container slot, while new pieces are placed only in the first
        // INVENTORY_SIZE slots.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            OptionalInt limit = maxStackSize(stack);
            if (limit.isEmpty()) {
                continue;
            }
            int max = limit.getAsInt();
            if (stack.getCount() > max) {
                // For example, 40 items with a cap of 16 are shrunk to 16, and the 24 extra items
                // are split into pieces of 16 and 8.
                int extraCount = stack.getCount() - max;
                stack.shrink(extraCount);
                splitExtraFoodStack(player, inventory, stack, extraCount, max);
            }
        }
    }

    /**
     * Pieces are copied from the already-shrunk source, carrying its data, in chunks of at most
     * max. Each loop pass reduces the remaining count before the empty-piece check, so the loop
     * always terminates.
     */
    private static void splitExtraFoodStack(ServerPlayer player, Inventory inventory, ItemStack source, int extraCount, int max) {
        int remaining = Math.max(0, extraCount);
        int chunkSize = Math.max(1, max);
        while (remaining > 0) {
            int count = Math.min(chunkSize, remaining);
            ItemStack piece = ItemStackDataSafety.copyWithCount(source, count);
            remaining -= count;
            if (piece.isEmpty()) {
                continue;
            }
            // Pieces that find no empty slot are dropped at the player.
            if (!putPieceIntoEmptyInventorySlot(inventory, piece) && !piece.isEmpty()) {
                player.drop(piece, false);
            }
        }
    }

    /**
     * Uses the first empty slot from index 0 upward and stores the piece object itself. Partly
     * filled stacks are never merged into.
     */
    private static boolean putPieceIntoEmptyInventorySlot(Inventory inventory, ItemStack piece) {
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, piece);
                return true;
            }
        }
        return false;
    }

    /**
     * Negative values show as 0.0. Rounding is half-up to one decimal, so 0.25 gives "0.3".
     * Locale.ROOT keeps a dot as the separator.
     */
    public static String formatNutrition(double value) {
        double rounded = Math.round(Math.max(0.0D, value) * 10.0D) / 10.0D;
        return String.format(Locale.ROOT, "%.1f", rounded);
    }

    /**
     * Returns whatever FoodDetectionManager.isKnownFoodIfLoaded reports for the stack.
     */
    private static boolean isFood(ItemStack stack) {
        return FoodDetectionManager.isKnownFoodIfLoaded(stack);
    }

    /**
     * Entries without "=" are skipped silently, while bad ids and bad numbers are logged and
     * skipped. A later entry for the same id overwrites an earlier one. Unlike the double parser,
     * a comma decimal is not accepted here.
     */
    private static Map<String, Integer> parseIntOverrides(List<? extends String> raw, int min, int max) {
        Map<String, Integer> out = new HashMap<>();
        for (String entry : raw) {
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                continue;
            }
            String id = parts[0].trim();
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            if (parsed == null) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry invalid food stack override item id: {}", id);
                continue;
            }
            try {
                out.put(parsed.toString(), clamp(Integer.parseInt(parts[1].trim()), min, max));
            } catch (NumberFormatException ex) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry invalid food stack override value: {}", entry);
            }
        }
        return out;
    }


    /**
     * Works like parseIntOverrides, but also accepts a comma as the decimal separator. The label
     * only names the list in warnings.
     */
    private static Map<String, Double> parseDoubleOverrides(List<? extends String> raw, double min, double max, String label) {
        Map<String, Double> out = new HashMap<>();
        for (String entry : raw) {
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                continue;
            }
            String id = parts[0].trim();
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            if (parsed == null) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry invalid {} override item id: {}", label, id);
                continue;
            }
            try {
                double value = Double.parseDouble(parts[1].trim().replace(',', '.'));
                out.put(parsed.toString(), clamp(value, min, max));
            } catch (NumberFormatException ex) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry invalid {} override value: {}", label, entry);
            }
        }
        return out;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * NaN and infinite values collapse to min, so a NaN override is read as 0.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

}
