/*
 * Keeps a client-side copy of the server's food rules and answers stack-size, visible-nutrition
 * and eat-time questions from it. accept overwrites every setting, clamping scalars and parsing
 * the override lists and category snapshot lines into maps, sets and records. maxStackSize,
 * visibleNutritionDouble and eatTimeMultiplier read that shared static state: scalars are
 * volatile, and each collection is locked on itself while it is read or rebuilt. Until accept has
 * run, or after clear, the query methods return empty results or plain component nutrition, so
 * callers keep their own behaviour.
 */
package com.zalroza.spiceoflifeberry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public final class FoodRulesClientMirror {
	/**
	 * Gate for every query; set by accept and reset by clear or by a failed local snapshot.
	 */
	private static volatile boolean received;
	private static volatile boolean stackLimitsEnabled = true;
	/**
	 * Nutrition-tier stack sizes used by nutritionLimit; each is kept within 1..64 by accept.
	 */
	private static volatile int defaultUncategorized = 8;
	private static volatile int tier1To2 = 16;
	private static volatile int tier3To4 = 12;
	private static volatile int tier5To6 = 8;
	private static volatile int tier7To10 = 4;
	private static volatile int tier11To14 = 2;
	private static volatile int tier15Plus = 1;
	private static volatile String multiCategoryStackRule = "lowest";
	private static volatile boolean fractionalEnabled = true;
	private static volatile boolean plantableEnabled = true;
	private static volatile double plantableFullStackHungerValue = 20.0D;
	private static volatile int plantableStackSizeBasis = 64;
	private static volatile double plantableMinimumHungerRestore = 0.0D;
	/**
	 * Item ids treated as food even without a FOOD component; guarded by synchronizing on the set
	 * itself.
	 */
	private static final Set<String> forcedFoods = new HashSet<>();
	private static final Map<String, Double> nutritionOverrides = new HashMap<>();
	private static final Map<String, Integer> stackOverrides = new HashMap<>();
	private static volatile boolean eatTimeMultipliersEnabled = true;
	private static volatile double defaultCategoryEatTimeMultiplier = 1.2D;
	private static volatile double defaultUncategorizedEatTimeMultiplier = 1.2D;
	private static volatile String multiCategoryEatTimeRule = "slowest";
	private static final Map<String, Double> eatTimeOverrides = new HashMap<>();
	/**
	 * Plantable entries without a numeric value, which use the full-stack formula; guarded by the
	 * plantableExactFoods lock, not its own.
	 */
	private static final Set<String> plantableFormulaFoods = new HashSet<>();
	private static final Map<String, Double> plantableExactFoods = new HashMap<>();
	/**
	 * Parsed category snapshot lines; when empty, matchingMirrorCategories falls back to the
	 * locally loaded categories.
	 */
	private static final List<MirrorCategory> categorySnapshots = new ArrayList<>();

	private FoodRulesClientMirror() {
	}

	/**
	 * Replaces the whole mirror in one call. Integer sizes are clamped to 1..64 (100 becomes 64, 0
	 * becomes 1) and blank rule names fall back to "lowest" or "slowest". The list arguments other
	 * than categoryEntries are iterated directly, so a null list throws a NullPointerException.
	 */
	public static void accept(boolean enabled, int uncategorized, int tier1To2, int tier3To4, int tier5To6, int tier7To10, int tier11To14, int tier15Plus, String multiCategoryStackRule, List<String> forcedFoodItems, boolean fractionalEnabled, boolean plantableEnabled, double plantableFullStackHungerValue, int plantableStackSizeBasis, double plantableMinimumHungerRestore, List<String> nutritionOverrideEntries, List<String> plantableFoodEntries, List<String> stackOverrideEntries, boolean eatTimeMultipliersEnabled, double defaultCategoryEatTimeMultiplier, double defaultUncategorizedEatTimeMultiplier, String multiCategoryEatTimeRule, List<String> eatTimeOverrideEntries, List<String> categoryEntries) {
		received = true;
		FoodRulesClientMirror.stackLimitsEnabled = enabled;
		FoodRulesClientMirror.defaultUncategorized = clamp(uncategorized, 1, 64);
		FoodRulesClientMirror.tier1To2 = clamp(tier1To2, 1, 64);
		FoodRulesClientMirror.tier3To4 = clamp(tier3To4, 1, 64);
		FoodRulesClientMirror.tier5To6 = clamp(tier5To6, 1, 64);
		FoodRulesClientMirror.tier7To10 = clamp(tier7To10, 1, 64);
		FoodRulesClientMirror.tier11To14 = clamp(tier11To14, 1, 64);
		FoodRulesClientMirror.tier15Plus = clamp(tier15Plus, 1, 64);
		FoodRulesClientMirror.multiCategoryStackRule = multiCategoryStackRule == null || multiCategoryStackRule.isBlank() ? "lowest" : multiCategoryStackRule;
		FoodRulesClientMirror.fractionalEnabled = fractionalEnabled;
		FoodRulesClientMirror.plantableEnabled = plantableEnabled;
		// Hunger values are held in 0..20, so 25.0 becomes 20.0 and -1.0 becomes 0.0.
		FoodRulesClientMirror.plantableFullStackHungerValue = Math.max(0.0D, Math.min(20.0D, plantableFullStackHungerValue));
		FoodRulesClientMirror.plantableStackSizeBasis = clamp(plantableStackSizeBasis, 1, 64);
		FoodRulesClientMirror.plantableMinimumHungerRestore = Math.max(0.0D, Math.min(20.0D, plantableMinimumHungerRestore));
		// Clearing and refilling under the lock keeps readers from seeing a half-filled set.
		synchronized (forcedFoods) {
			forcedFoods.clear();
			for (String value : forcedFoodItems) forcedFoods.add(value);
		}
		synchronized (nutritionOverrides) {
			nutritionOverrides.clear();
			parseDoubleEntries(nutritionOverrideEntries, nutritionOverrides, null);
		}
		synchronized (stackOverrides) {
			stackOverrides.clear();
			parseIntEntries(stackOverrideEntries, stackOverrides, 1, 64);
		}
		FoodRulesClientMirror.eatTimeMultipliersEnabled = eatTimeMultipliersEnabled;
		FoodRulesClientMirror.defaultCategoryEatTimeMultiplier = clamp(defaultCategoryEatTimeMultiplier, 0.05D, 20.0D);
		FoodRulesClientMirror.defaultUncategorizedEatTimeMultiplier = clamp(defaultUncategorizedEatTimeMultiplier, 0.05D, 20.0D);
		FoodRulesClientMirror.multiCategoryEatTimeRule = multiCategoryEatTimeRule == null || multiCategoryEatTimeRule.isBlank() ? "slowest" : multiCategoryEatTimeRule;
		synchronized (eatTimeOverrides) {
			eatTimeOverrides.clear();
			parseDoubleEntries(eatTimeOverrideEntries, eatTimeOverrides, null);
		}
		// The exact map and the formula set are rebuilt under one lock because plantableMatch
		// reads both while holding it.
		synchronized (plantableExactFoods) {
			plantableExactFoods.clear();
			plantableFormulaFoods.clear();
			parseDoubleEntries(plantableFoodEntries, plantableExactFoods, plantableFormulaFoods);
		}
		// Lines that MirrorCategory.parse rejects are dropped, so malformed entries shrink the
		// snapshot rather than failing the update.
		synchronized (categorySnapshots) {
			categorySnapshots.clear();
			for (String entry : categoryEntries == null ? List.<String>of() : categoryEntries) {
				MirrorCategory parsed = MirrorCategory.parse(entry);
				if (parsed != null) categorySnapshots.add(parsed);
			}
		}
	}

	/**
	 * Only the flag is reset; the stored values stay but are not consulted until the next accept.
	 */
	public static void clear() {
		received = false;
	}

	/**
	 * Feeds the local server config through accept, for use when the rules come from this side
	 * instead of over the network. An IllegalStateException from any config read or from accept
	 * leaves the mirror marked as not received.
	 */
	public static void acceptLocalConfigSnapshot() {
		try {
			accept(SpiceOfLifeBerryConfig.SERVER.enableFoodStackLimits.get(),
					SpiceOfLifeBerryConfig.SERVER.defaultUncategorizedFoodStackSize.get(),
					SpiceOfLifeBerryConfig.SERVER.nutritionStack1To2.get(),
					SpiceOfLifeBerryConfig.SERVER.nutritionStack3To4.get(),
					SpiceOfLifeBerryConfig.SERVER.nutritionStack5To6.get(),
					SpiceOfLifeBerryConfig.SERVER.nutritionStack7To10.get(),
					SpiceOfLifeBerryConfig.SERVER.nutritionStack11To14.get(),
					SpiceOfLifeBerryConfig.SERVER.nutritionStack15Plus.get(),
					SpiceOfLifeBerryConfig.SERVER.multiCategoryStackRule.get(),
					List.copyOf(SpiceOfLifeBerryConfig.SERVER.forcedFoodItems.get()),
					SpiceOfLifeBerryConfig.SERVER.enableFractionalHunger.get(),
					SpiceOfLifeBerryConfig.SERVER.plantableFoodUsesFractionalNutrition.get(),
					SpiceOfLifeBerryConfig.SERVER.plantableFoodFullStackHungerValue.get(),
					SpiceOfLifeBerryConfig.SERVER.plantableFoodStackSizeBasis.get(),
					SpiceOfLifeBerryConfig.SERVER.plantableFoodMinimumHungerRestore.get(),
					List.copyOf(SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides.get()),
					List.copyOf(SpiceOfLifeBerryConfig.SERVER.plantableFoodOverrides.get()),
					List.copyOf(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides.get()),
					SpiceOfLifeBerryConfig.SERVER.enableFoodEatTimeMultipliers.get(),
					SpiceOfLifeBerryConfig.SERVER.defaultCategoryEatTimeMultiplier.get(),
					SpiceOfLifeBerryConfig.SERVER.defaultUncategorizedEatTimeMultiplier.get(),
					SpiceOfLifeBerryConfig.SERVER.multiCategoryEatTimeRule.get(),
					List.copyOf(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides.get()),
					FoodCategoryManager.syncSnapshotEntries());
		} catch (IllegalStateException ignored) {
			clear();
		}
	}

	public static boolean hasReceived() {
		return received;
	}

	/**
	 * Returns empty when the caller should keep its own stack size. Order: exact per-item
	 * override, then empty for plantable or placeable food, then the smaller of the category limit
	 * and the nutrition tier, with defaultUncategorized when neither applies. Example: a category
	 * limit of 16 and nutrition 8 (tier7To10 = 4) give 4.
	 */
	public static OptionalInt maxStackSize(ItemStack stack) {
		if (!received || !stackLimitsEnabled || stack == null || stack.isEmpty()) return OptionalInt.empty();
		if (ItemStackDataSafety.isDataSensitiveFood(stack)) return OptionalInt.empty();
		FoodProperties food = stack.get(DataComponents.FOOD);
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		String itemId = id == null ? "" : id.toString();
		final boolean forced;
		synchronized (forcedFoods) { forced = id != null && forcedFoods.contains(itemId); }
		// Items with no FOOD component, not forced and not known to food detection are left alone.
		if (food == null && !forced && !FoodDetectionManager.isKnownFoodIfLoaded(stack)) return OptionalInt.empty();
		synchronized (stackOverrides) {
			Integer exact = stackOverrides.get(itemId);
			if (exact != null) return OptionalInt.of(clamp(exact, 1, 64));
		}
		// Checked after the override, so an explicit stack override still applies to seeds and
		// placeable foods.
		if (isPlantableOrPlaceableMirrored(stack)) return OptionalInt.empty();
		Integer categoryLimit = resolveCategoryStackLimit(stack);
		// Uses the mirrored nutrition, so nutrition overrides move an item between tiers.
		Integer hungerLimit = nutritionLimit(visibleNutritionDouble(stack));
		int resolved;
		if (categoryLimit != null && hungerLimit != null) resolved = Math.min(categoryLimit, hungerLimit);
		else if (categoryLimit != null) resolved = categoryLimit;
		else if (hungerLimit != null) resolved = hungerLimit;
		else resolved = defaultUncategorized;
		return OptionalInt.of(clamp(resolved, 1, 64));
	}

	/**
	 * Returns the nutrition the client should show. Before the mirror is received it is the FOOD
	 * component's nutrition, or 0 for null, empty or non-food stacks. After: nutrition override,
	 * then plantable exact value or formula, then component nutrition, then 1.0 for a forced item
	 * without a FOOD component.
	 */
	public static double visibleNutritionDouble(ItemStack stack) {
		if (!received || stack == null || stack.isEmpty()) {
			FoodProperties props = stack == null ? null : stack.get(DataComponents.FOOD);
			return props == null ? 0.0D : Math.max(0, props.nutrition());
		}
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		String itemId = id == null ? "" : id.toString();
		synchronized (nutritionOverrides) {
			Double fixed = nutritionOverrides.get(itemId);
			if (fixed != null) return Math.max(0.0D, fixed);
		}
		FoodProperties food = stack.get(DataComponents.FOOD);
		final boolean forced;
		synchronized (forcedFoods) { forced = forcedFoods.contains(itemId); }
		if (plantableEnabled) {
			PlantableMatch match = plantableMatch(stack, itemId);
			if (match.matches()) {
				if (match.exactValue().isPresent()) return Math.max(0.0D, match.exactValue().getAsDouble());
				// Formula example: full stack value 20 over basis 64 gives 0.3125, raised to
				// plantableMinimumHungerRestore if that is larger.
				return Math.max(plantableMinimumHungerRestore, plantableFullStackHungerValue / Math.max(1, plantableStackSizeBasis));
			}
		}
		return food == null ? (forced ? 1.0D : 0.0D) : Math.max(0.0D, food.nutrition());
	}

	/**
	 * Empty before receipt, for empty stacks or for unregistered items; exactly 1.0 when
	 * multipliers are disabled. Otherwise a per-item override (clamped to 0.05..20) wins, then the
	 * combined category multiplier, then defaultUncategorizedEatTimeMultiplier.
	 */
	public static OptionalDouble eatTimeMultiplier(ItemStack stack) {
		if (!received || stack == null || stack.isEmpty()) return OptionalDouble.empty();
		if (!eatTimeMultipliersEnabled) return OptionalDouble.of(1.0D);
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (id == null) return OptionalDouble.empty();
		String itemId = id.toString();
		synchronized (eatTimeOverrides) {
			Double override = eatTimeOverrides.get(itemId);
			if (override != null) return OptionalDouble.of(clamp(override, 0.05D, 20.0D));
		}
		Double resolved = resolveCategoryEatTimeMultiplier(stack);
		return OptionalDouble.of(resolved == null ? defaultUncategorizedEatTimeMultiplier : resolved);
	}

	/**
	 * Combines the max stack sizes of all matching categories, skipping categories without one.
	 * "first" takes the first listed value, "highest" the maximum, and any other rule name,
	 * including an unknown one, the minimum. Example: 16 and 8 give 8 under "lowest", 16 under
	 * "highest". Returns null when no category sets a size.
	 */
	private static Integer resolveCategoryStackLimit(ItemStack stack) {
		Integer result = null;
		String rule = multiCategoryStackRule == null ? "lowest" : multiCategoryStackRule;
		for (MirrorCategory category : matchingMirrorCategories(stack)) {
			if (category.maxStackSize() == null) continue;
			int value = clamp(category.maxStackSize(), 1, 64);
			if (result == null || "first".equalsIgnoreCase(rule)) {
				result = value;
				if ("first".equalsIgnoreCase(rule)) break;
			} else if ("highest".equalsIgnoreCase(rule)) {
				result = Math.max(result, value);
			} else {
				result = Math.min(result, value);
			}
		}
		return result;
	}

	/**
	 * Every matching category contributes, with a missing multiplier replaced by
	 * defaultCategoryEatTimeMultiplier. "fastest" keeps the minimum, "first" the first value, and
	 * any other rule the maximum. Example: 1.5 and 2.0 give 2.0 under "slowest" and 1.5 under
	 * "fastest". Returns null only when no category matches.
	 */
	private static Double resolveCategoryEatTimeMultiplier(ItemStack stack) {
		Double result = null;
		String rule = multiCategoryEatTimeRule == null ? "slowest" : multiCategoryEatTimeRule;
		for (MirrorCategory category : matchingMirrorCategories(stack)) {
			double value = category.eatTimeMultiplier() == null ? defaultCategoryEatTimeMultiplier : category.eatTimeMultiplier();
			value = clamp(value, 0.05D, 20.0D);
			if (result == null || "first".equalsIgnoreCase(rule)) {
				result = value;
				if ("first".equalsIgnoreCase(rule)) break;
			} else if ("fastest".equalsIgnoreCase(rule)) {
				result = Math.min(result, value);
			} else {
				result = Math.max(result, value);
			}
		}
		return result;
	}

	/**
	 * Received snapshots take precedence; the enabled check here applies only to them, and local
	 * categories are used when the snapshot list is empty. The returned list is an immutable copy,
	 * so callers iterate it without holding the lock.
	 */
	private static List<MirrorCategory> matchingMirrorCategories(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return List.of();
		synchronized (categorySnapshots) {
			if (!categorySnapshots.isEmpty()) {
				List<MirrorCategory> result = new ArrayList<>();
				for (MirrorCategory category : categorySnapshots) {
					if (category.enabled() && category.matches(stack)) result.add(category);
				}
				return List.copyOf(result);
			}
		}
		List<MirrorCategory> result = new ArrayList<>();
		for (FoodCategory category : FoodCategoryManager.categoriesContainingIfLoaded(stack)) result.add(MirrorCategory.fromLocal(category));
		return List.copyOf(result);
	}

	/**
	 * Used only by maxStackSize to exempt items from limits: a BlockItem that is food or forced
	 * counts as placeable, and any item on a plantable list counts as plantable.
	 */
	private static boolean isPlantableOrPlaceableMirrored(ItemStack stack) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (id == null) return false;
		String itemId = id.toString();
		FoodProperties food = stack.get(DataComponents.FOOD);
		final boolean forced;
		synchronized (forcedFoods) { forced = forcedFoods.contains(itemId); }
		if (stack.getItem() instanceof BlockItem && (food != null || forced)) return true;
		return plantableMatch(stack, itemId).matches();
	}

	/**
	 * Name-based matching keyed on well-known category ids, run for every category with such an id
	 * in addition to its explicit items. A fixed list of vanilla ids is checked, then substrings
	 * of the lowercased path; for example "sweet_berries" matches fruits through "berries". An
	 * unlisted category id never matches here.
	 */
	private static boolean builtInFallbackMatch(String categoryId, ResourceLocation id, ItemStack stack) {
		if (categoryId == null || id == null) return false;
		String path = id.getPath().toLowerCase(Locale.ROOT);
		String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
		return switch (categoryId) {
			case "fruits" -> isOneOf(id, "minecraft:apple", "minecraft:golden_apple", "minecraft:enchanted_golden_apple", "minecraft:melon_slice", "minecraft:sweet_berries", "minecraft:glow_berries") || containsAny(path, "apple", "berry", "berries", "melon", "fruit", "grape", "banana", "orange", "pear", "peach", "plum");
			case "vegetables" -> isOneOf(id, "minecraft:carrot", "minecraft:potato", "minecraft:baked_potato", "minecraft:beetroot") || containsAny(path, "carrot", "potato", "beetroot", "vegetable", "veggie", "onion", "tomato", "cabbage", "corn");
			case "grain", "baked" -> isOneOf(id, "minecraft:bread", "minecraft:cookie", "minecraft:pumpkin_pie") || containsAny(path, "bread", "toast", "baked", "pie", "cake", "cookie", "wheat", "grain", "dough", "pasta", "rice");
			// The last clause covers non-vanilla cooked or roasted meats, such as a path
			// "grilled_venison" in another namespace.
			case "heavy_meat" -> isOneOf(id, "minecraft:cooked_beef", "minecraft:cooked_porkchop", "minecraft:cooked_mutton", "minecraft:beef", "minecraft:porkchop", "minecraft:mutton") || containsAny(path, "beef", "steak", "pork", "mutton", "venison", "meat", "ribs", "ham", "bacon") || (!"minecraft".equals(namespace) && containsAny(path, "cooked", "roast", "grilled") && containsAny(path, "meat", "beef", "pork", "mutton", "venison"));
			case "fish" -> isOneOf(id, "minecraft:cod", "minecraft:cooked_cod", "minecraft:salmon", "minecraft:cooked_salmon", "minecraft:tropical_fish", "minecraft:pufferfish") || containsAny(path, "fish", "cod", "salmon", "tuna", "shrimp", "seafood", "sushi");
			case "dairy" -> isOneOf(id, "minecraft:milk_bucket") || containsAny(path, "milk", "cheese", "cream", "butter", "yogurt");
			case "sweets" -> isOneOf(id, "minecraft:cookie", "minecraft:cake", "minecraft:pumpkin_pie") || containsAny(path, "cookie", "cake", "pie", "candy", "sweet", "chocolate", "honey", "sugar", "donut");
			case "soups" -> isOneOf(id, "minecraft:mushroom_stew", "minecraft:rabbit_stew", "minecraft:beetroot_soup", "minecraft:suspicious_stew") || containsAny(path, "soup", "stew", "broth", "chowder");
			// "steak" is removed before the "tea" test because "steak" contains "tea"; drinks are
			// also caught by the item's DRINK use animation.
			case "watery" -> containsAny(path, "soup", "stew", "bottle", "drink", "juice", "coffee") || path.replace("steak", "").contains("tea") || isOneOf(id, "minecraft:mushroom_stew", "minecraft:rabbit_stew", "minecraft:beetroot_soup", "minecraft:suspicious_stew") || stack.getUseAnimation().name().equalsIgnoreCase("DRINK");
			case "drinks" -> containsAny(path, "drink", "juice", "coffee", "milk", "smoothie", "cider", "bottle") || path.replace("steak", "").contains("tea") || stack.getUseAnimation().name().equalsIgnoreCase("DRINK");
			case "mushroom" -> isOneOf(id, "minecraft:mushroom_stew") || containsAny(path, "mushroom", "fungus", "fungi");
			default -> false;
		};
	}

	/**
	 * Compares the full namespaced string, so "minecraft:apple" does not match an apple from
	 * another namespace.
	 */
	private static boolean isOneOf(ResourceLocation id, String... candidates) {
		String raw = id.toString();
		for (String candidate : candidates) if (raw.equals(candidate)) return true;
		return false;
	}

	/**
	 * Case-sensitive substring test; callers lowercase the value first. Null or blank needles are
	 * skipped.
	 */
	private static boolean containsAny(String value, String... needles) {
		if (value == null) return false;
		for (String needle : needles) if (needle != null && !needle.isBlank() && value.contains(needle)) return true;
		return false;
	}

	/**
	 * Lookup order: exact id with a value, exact id on the formula list, then "#"-prefixed tag
	 * entries with a value, then formula tag entries. Tag entries are walked in hash iteration
	 * order, so if a stack is in several listed tags the first hit found wins.
	 */
	private static PlantableMatch plantableMatch(ItemStack stack, String itemId) {
		synchronized (plantableExactFoods) {
			Double exact = plantableExactFoods.get(itemId);
			if (exact != null) return PlantableMatch.exact(exact);
			if (plantableFormulaFoods.contains(itemId)) return PlantableMatch.formula();
			for (String candidate : plantableExactFoods.keySet()) {
				if (!candidate.startsWith("#")) continue;
				ResourceLocation tagId = ResourceLocation.tryParse(candidate.substring(1));
				if (tagId != null && stack.is(TagKey.create(Registries.ITEM, tagId))) return PlantableMatch.exact(plantableExactFoods.get(candidate));
			}
			for (String candidate : plantableFormulaFoods) {
				if (!candidate.startsWith("#")) continue;
				ResourceLocation tagId = ResourceLocation.tryParse(candidate.substring(1));
				if (tagId != null && stack.is(TagKey.create(Registries.ITEM, tagId))) return PlantableMatch.formula();
			}
		}
		return PlantableMatch.none();
	}

	/**
	 * Maps nutrition to a tier with inclusive upper bounds: 2.0 gives tier1To2, 2.5 gives
	 * tier3To4, 15 gives tier15Plus. Zero or negative nutrition returns null, so the category or
	 * default size decides.
	 */
	private static Integer nutritionLimit(double value) {
		if (value <= 0.0D) return null;
		if (value <= 2.0D) return tier1To2;
		if (value <= 4.0D) return tier3To4;
		if (value <= 6.0D) return tier5To6;
		if (value <= 10.0D) return tier7To10;
		if (value <= 14.0D) return tier11To14;
		return tier15Plus;
	}

	/**
	 * matches says a plantable entry applied; exactValue is empty when the full-stack formula
	 * should be used.
	 */
	private record PlantableMatch(boolean matches, OptionalDouble exactValue) {
		static PlantableMatch none() { return new PlantableMatch(false, OptionalDouble.empty()); }
		static PlantableMatch formula() { return new PlantableMatch(true, OptionalDouble.empty()); }
		static PlantableMatch exact(double value) { return new PlantableMatch(true, OptionalDouble.of(value)); }
	}

	private record MirrorCategory(String id, boolean enabled, Integer maxStackSize, Double eatTimeMultiplier, Set<String> items, Set<String> tags, List<CategoryMatchRule> rules) {
		// Tab-separated: id, enabled, max stack, eat time, items csv, tags csv, rules joined by ";;"
		static MirrorCategory parse(String line) {
			// Splitting with limit -1 keeps trailing empty columns, so a line with an empty rules
			// column still has the seven fields required. A blank id rejects the line; an enabled
			// value other than "true", ignoring case, reads as false.
			if (line == null || line.isBlank()) return null;
			String[] parts = line.split("\\t", -1);
			if (parts.length < 7) return null;
			String id = parts[0].trim();
			if (id.isBlank()) return null;
			boolean enabled = Boolean.parseBoolean(parts[1].trim());
			Integer max = parseIntOrNull(parts[2]);
			Double eat = parseDoubleOrNull(parts[3]);
			Set<String> items = splitCsv(parts[4], false);
			Set<String> tags = splitCsv(parts[5], true);
			List<CategoryMatchRule> rules = parseRules(parts[6]);
			return new MirrorCategory(id, enabled, max, eat, items, tags, rules);
		}

		/**
		 * Converts a locally loaded category into the same shape as a parsed snapshot, with ids
		 * and tags stored as strings.
		 */
		static MirrorCategory fromLocal(FoodCategory category) {
			Set<String> items = new HashSet<>();
			for (ResourceLocation id : category.items()) items.add(id.toString());
			Set<String> tags = new HashSet<>();
			for (ResourceLocation id : category.tags()) tags.add(id.toString());
			return new MirrorCategory(category.id(), category.enabled(), category.maxStackSize(), category.eatTimeMultiplier(), items, tags, category.matchRules());
		}

		/**
		 * Match order: explicit item ids, the built-in name fallback for this category id, tags,
		 * then rules. The first hit returns true.
		 */
		boolean matches(ItemStack stack) {
			ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
			if (id == null) return false;
			if (items.contains(id.toString())) return true;
			if (builtInFallbackMatch(this.id, id, stack)) return true;
			for (String raw : tags) {
				ResourceLocation tagId = ResourceLocation.tryParse(raw);
				if (tagId != null && stack.is(TagKey.create(Registries.ITEM, tagId))) return true;
			}
			for (CategoryMatchRule rule : rules) if (rule != null && rule.matches(stack, id)) return true;
			return false;
		}

		/**
		 * Blank or malformed text yields null, meaning the category does not set a stack size.
		 */
		private static Integer parseIntOrNull(String value) {
			try {
				String cleaned = value == null ? "" : value.trim();
				return cleaned.isBlank() ? null : Integer.parseInt(cleaned);
			} catch (NumberFormatException ignored) {
				return null;
			}
		}

		/**
		 * Accepts a comma as decimal separator, so "1,5" reads as 1.5; blank or malformed text
		 * yields null.
		 */
		private static Double parseDoubleOrNull(String value) {
			try {
				String cleaned = value == null ? "" : value.trim();
				return cleaned.isBlank() ? null : Double.parseDouble(cleaned.replace(',', '.'));
			} catch (NumberFormatException ignored) {
				return null;
			}
		}

		/**
		 * A leading "#" is stripped from each entry, so tags are stored without it. Entries that
		 * do not parse as resource locations are dropped.
		 */
		private static Set<String> splitCsv(String value, boolean tags) {
			if (value == null || value.isBlank()) return Set.of();
			Set<String> result = new HashSet<>();
			for (String raw : value.split(",")) {
				String cleaned = raw.trim();
				if (cleaned.startsWith("#")) cleaned = cleaned.substring(1).trim();
				ResourceLocation id = ResourceLocation.tryParse(cleaned);
				if (id != null) result.add(id.toString());
			}
			return result.isEmpty() ? Set.of() : Set.copyOf(result);
		}

		/**
		 * Each rule receives its 1-based position in the list; a rule that throws while parsing is
		 * skipped, so the remaining rules still load.
		 */
		private static List<CategoryMatchRule> parseRules(String value) {
			if (value == null || value.isBlank()) return List.of();
			List<CategoryMatchRule> result = new ArrayList<>();
			String[] raw = value.split(";;");
			for (int i = 0; i < raw.length; i++) {
				try {
					String cleaned = raw[i].trim();
					if (!cleaned.isBlank()) result.add(CategoryMatchRule.fromEditorLine(cleaned, i + 1));
				} catch (Exception ignored) {
				}
			}
			return result.isEmpty() ? List.of() : List.copyOf(result);
		}
	}

	/**
	 * Entries have the form "id=value" or "#tag=value", with values clamped to 0..20 and commas
	 * accepted as decimals. An entry with no "=" or an unparsable value goes to formulaOnly when
	 * that set is given, otherwise it is dropped. Example: "#c:seeds" becomes a formula entry and
	 * "minecraft:carrot=0,5" stores 0.5. A later duplicate key overwrites the earlier one.
	 */
	private static void parseDoubleEntries(List<String> raw, Map<String, Double> target, Set<String> formulaOnly) {
		for (String line : raw) {
			if (line == null) continue;
			line = line.trim();
			if (line.isEmpty()) continue;
			String[] parts = line.split("=", 2);
			String key = parts[0].trim();
			boolean tag = key.startsWith("#");
			if (tag) key = key.substring(1).trim();
			ResourceLocation id = ResourceLocation.tryParse(key);
			if (id == null) continue;
			String stored = tag ? "#" + id : id.toString();
			if (parts.length == 1) {
				if (formulaOnly != null) formulaOnly.add(stored);
				continue;
			}
			try {
				double value = Double.parseDouble(parts[1].trim().replace(',', '.'));
				target.put(stored, Math.max(0.0D, Math.min(20.0D, value)));
			} catch (NumberFormatException ignored) {
				if (formulaOnly != null) formulaOnly.add(stored);
			}
		}
	}

	/**
	 * Requires "id=value"; lines without "=", with a key that does not parse as an id, or with a
	 * non-integer value are skipped. Accepted values are clamped to min..max.
	 */
	private static void parseIntEntries(List<String> raw, Map<String, Integer> target, int min, int max) {
		for (String line : raw) {
			if (line == null) continue;
			line = line.trim();
			if (line.isEmpty()) continue;
			String[] parts = line.split("=", 2);
			if (parts.length != 2) continue;
			ResourceLocation id = ResourceLocation.tryParse(parts[0].trim());
			if (id == null) continue;
			try {
				int value = Integer.parseInt(parts[1].trim());
				target.put(id.toString(), clamp(value, min, max));
			} catch (NumberFormatException ignored) {
			}
		}
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Non-finite values fall to the minimum, so an infinite eat-time multiplier becomes 0.05
	 * rather than 20.
	 */
	private static double clamp(double value, double min, double max) {
		if (!Double.isFinite(value)) return min;
		return Math.max(min, Math.min(max, value));
	}
}
