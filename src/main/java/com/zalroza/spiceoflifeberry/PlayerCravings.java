/*
 * Keeps each player's craving state in one compound tag inside the player's persistent data. That
 * state covers the daily food and category targets, what has been completed, the desired-food
 * streak and its reward rest days, the post-eating regeneration boost, sleep debt and the
 * progression unlock flag. ensureToday is the gate most queries call first: it calls rollNewDay
 * when the craving day changes or, in completion_timer mode, when a full cycle of ticks has
 * passed. rollNewDay settles the streak for the finished day, records old cravings as recent
 * history, then picks foods and a category using seeds built from the world seed, player UUID, day
 * and a salt. markEaten records completions and returns an EatResult that feeds the regeneration
 * boost, and state changes generally end in sync, which pushes the current targets to the client.
 */
package com.zalroza.spiceoflifeberry;

import com.zalroza.spiceoflifeberry.net.CravingSyncPayload;
import com.zalroza.spiceoflifeberry.net.SpiceOfLifeBerryNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PlayerCravings {
    /**
     * Key of the compound under the player's persistent data; every other key below is stored
     * inside that compound, not at the top level.
     */
    private static final String ROOT = "SpiceOfLifeBerry";
    private static final String DAY = "Day";
    private static final String CRAVINGS = "Cravings";
    private static final String COMPLETED = "Completed";
    private static final String RECENT = "Recent";
    /**
     * Running total of passive exhaustion that callers add to and spend from; rollNewDay resets it
     * to zero.
     */
    private static final String PASSIVE_ACC = "PassiveExhaustionAccumulator";
    private static final String FIREWORK_BOOST_TICKS = "FireworkBoostTicks";
    private static final String CATEGORY_ID = "CategoryId";
    private static final String CATEGORY_MULTIPLIER = "CategoryMultiplier";
    private static final String LAST_SLEEP_DAY = "LastSleepDebtDay";
    /**
     * Sleep tracking: the day last checked, whether a wake-up was seen that day, the sleeping
     * state on the previous tick, and the accumulated debt points.
     */
    private static final String SLEPT_THIS_DAY = "SleptThisDay";
    private static final String WAS_SLEEPING = "WasSleeping";
    private static final String SLEEP_DEBT = "SleepDebt";
    private static final String POST_DRAGON_UNLOCKED = "PostDragonUnlocked";
    private static final String DISCOVERED = "DiscoveredFoods";
    /**
     * Per-day flags set by markEaten and cleared on each roll; the streak, sleep hunger and regen
     * bonus queries all read them.
     */
    private static final String EXACT_DESIRED_EATEN_TODAY = "ExactCravingEatenToday";
    private static final String CATEGORY_EATEN_TODAY = "CategoryEatenToday";
    private static final String DESIRED_FOOD_STREAK = "CravingStreak";
    private static final String STREAK_REST_DAYS = "StreakRestDays";
    private static final String POST_EATING_REGEN_TICKS = "PostEatingRegenTicks";
    private static final String POST_EATING_REGEN_BONUS = "PostEatingRegenBonus";
    /**
     * Game tick at which the current completion_timer cycle began; ensureToday removes it whenever
     * another refresh mode is active.
     */
    private static final String CRAVING_CYCLE_STARTED_TICK = "CravingCycleStartedTick";

    /**
     * One Minecraft day in ticks; a completion_timer cycle rolls once this many ticks have passed
     * since the cycle start.
     */
    private static final long CRAVING_CYCLE_TICKS = 24000L;

    /**
     * Static helpers only; never instantiated.
     */
    private PlayerCravings() {
    }

    /**
     * Creates an empty compound on first access, then returns the stored compound itself, so
     * writes made by callers persist with the player.
     */
    public static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(ROOT)) {
            data.put(ROOT, new CompoundTag());
        }
        return data.getCompound(ROOT);
    }

    /**
     * Overworld day number shared by sleep debt and login; returns 0 for a null player.
     */
    public static long currentWorldDay(ServerPlayer player) {
        return player == null ? 0L : currentWorldDay(player.server);
    }


    /**
     * Floors overworld day time by 24000, e.g. day time 50000 gives day 2; floorDiv keeps negative
     * times on the earlier day. Returns 0 without a server or overworld.
     */
    public static long currentWorldDay(MinecraftServer server) {
        if (server == null) {
            return 0L;
        }

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return 0L;
        }

        return Math.floorDiv(overworld.getDayTime(), 24000L);
    }

    /**
     * Craving day used for rolls and stored under DAY; CravingDayClock derives it from both day
     * time and game time, and it is 0 when no overworld is available.
     */
    private static long currentCravingDay(MinecraftServer server) {
        if (server == null) {
            return 0L;
        }

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return 0L;
        }

        return CravingDayClock.currentDay(overworld.getDayTime(), overworld.getGameTime());
    }

    public static void ensureToday(ServerPlayer player) {
        CompoundTag tag = root(player);

        // completion_timer mode ignores the calendar day entirely and only counts ticks since the
        // cycle start.
        if (SpiceOfLifeBerryConfig.SERVER.cravingRefreshMode.get() == SpiceOfLifeBerryConfig.CravingRefreshMode.completion_timer) {
            ensureCompletionTimedCycle(player, tag);
            return;
        }

        // Dropping the cycle start means a later switch to completion_timer begins a fresh timer
        // instead of resuming a stale one.
        tag.remove(CRAVING_CYCLE_STARTED_TICK);

        long currentDay = currentCravingDay(player.getServer());

        // Rolls when no day is stored yet or the stored day differs in either direction, so
        // setting the world time back also triggers a new roll.
        if (!tag.contains(DAY) || tag.getLong(DAY) != currentDay) {
            rollNewDay(player, currentDay);
        }
    }

    /**
     * The cycle start is moved forward on every roll and also on each completion
     * (restartCompletionTimer), so a new roll comes one full cycle after the last completion.
     * Example: start 10000, now 34000 gives 24000 elapsed and rolls; now 33999 does nothing.
     */
    private static void ensureCompletionTimedCycle(ServerPlayer player, CompoundTag tag) {
        long now = currentWorldGameTime(player);

        if (!tag.contains(DAY)) {
            // First-ever call: the start is written before rollNewDay so the new cycle is timed
            // from this tick.
            tag.putLong(CRAVING_CYCLE_STARTED_TICK, now);
            rollNewDay(player, currentCravingDay(player.getServer()));
            return;
        }

        // Day already set but no start tick, as after switching modes: only the timer begins; the
        // current cravings are kept without a roll.
        if (!tag.contains(CRAVING_CYCLE_STARTED_TICK)) {
            tag.putLong(CRAVING_CYCLE_STARTED_TICK, now);
            return;
        }

        long started = tag.getLong(CRAVING_CYCLE_STARTED_TICK);

        // Game time behind the stored start is treated as a fresh start rather than a negative
        // elapsed time.
        if (now < started) {
            tag.putLong(CRAVING_CYCLE_STARTED_TICK, now);
            return;
        }

        if (now - started >= CRAVING_CYCLE_TICKS) {
            tag.putLong(CRAVING_CYCLE_STARTED_TICK, now);
            rollNewDay(player, currentCravingDay(player.getServer()));
        }
    }

    /**
     * Prefers overworld game time so all dimensions share one clock, falling back to the player's
     * own level; returns 0 without a player or server.
     */
    private static long currentWorldGameTime(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return 0L;
        }

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        return overworld == null ? player.level().getGameTime() : overworld.getGameTime();
    }

    /**
     * Does nothing outside completion_timer mode, where the timer has no meaning.
     */
    private static void restartCompletionTimer(ServerPlayer player, CompoundTag tag) {
        if (SpiceOfLifeBerryConfig.SERVER.cravingRefreshMode.get() == SpiceOfLifeBerryConfig.CravingRefreshMode.completion_timer) {
            tag.putLong(CRAVING_CYCLE_STARTED_TICK, currentWorldGameTime(player));
        }
    }

    public static void rollNewDay(ServerPlayer player, long day) {
        CompoundTag tag = root(player);

        // Must run before DAY is overwritten and before the per-day flags are cleared, because it
        // reads the finished day and its eaten flags.
        updateDesiredFoodStreakForFinishedDay(player, tag, day);

        // Unfinished cravings are computed here, while COMPLETED still holds the finished day's
        // completions.
        List<String> oldCravings = readStringList(tag, CRAVINGS);
        List<String> oldRemaining = new ArrayList<>(oldCravings);
        oldRemaining.removeAll(readStringList(tag, COMPLETED));
        pushRecent(tag, oldCravings);

        SpiceOfLifeBerryWorldData worldData = SpiceOfLifeBerryWorldData.get(player.getServer());
        // World-wide history holds three entries per configured history day; a negative day
        // setting becomes a capacity of 0.
        worldData.pushRecentCravings(oldCravings, Math.max(0, SpiceOfLifeBerryConfig.SERVER.recentCravingHistoryDays.get() * 3));

        worldData.setLastWorldDay(day);
        tag.putLong(DAY, day);

        // During reward rest days the player gets no targets at all: empty list, blank category,
        // neutral multiplier, cleared flags.
        if (SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get() && tag.getInt(STREAK_REST_DAYS) > 0) {
            tag.put(CRAVINGS, new ListTag());
            tag.putString(CATEGORY_ID, "");
            tag.put(COMPLETED, new ListTag());
            tag.putDouble(PASSIVE_ACC, 0.0D);
            tag.putDouble(CATEGORY_MULTIPLIER, 1.0D);
            tag.putBoolean(EXACT_DESIRED_EATEN_TODAY, false);
            tag.putBoolean(CATEGORY_EATEN_TODAY, false);
            FarmersDelightCompat.removeNourishmentIfNeeded(player);
            sync(player);
            return;
        }

        // The carry-over below only happens for food modes with a positive daily count, so a mode
        // or count that asks for no foods still ends with an empty list.
        DayPick pick = pickDay(player, day);
        List<String> nextFoods = pick.foodIds();

        SpiceOfLifeBerryConfig.CravingMode mode = SpiceOfLifeBerryConfig.SERVER.cravingMode.get();
        // Nothing new could be picked: carry over the unfinished cravings of the previous day.
        if (nextFoods.isEmpty() && !oldRemaining.isEmpty() && mode != SpiceOfLifeBerryConfig.CravingMode.category_only && dailyCravingCount(player, day) > 0) {
            nextFoods = List.copyOf(oldRemaining);
        }
        // A blank CATEGORY_ID stands for a day with no category target.
        tag.put(CRAVINGS, toListTag(nextFoods));
        tag.putString(CATEGORY_ID, pick.categoryId() == null ? "" : pick.categoryId());
        // Every roll starts with nothing completed, a zeroed passive accumulator and a category
        // multiplier of 1.
        tag.put(COMPLETED, new ListTag());
        tag.putDouble(PASSIVE_ACC, 0.0D);
        tag.putDouble(CATEGORY_MULTIPLIER, 1.0D);
        tag.putBoolean(EXACT_DESIRED_EATEN_TODAY, false);
        tag.putBoolean(CATEGORY_EATEN_TODAY, false);
        FarmersDelightCompat.removeNourishmentIfNeeded(player);
        sync(player);
    }


    /**
     * Rolls a fresh daily craving selection for the player if the current roll finished before they
     * unlocked any eligible craving target. The category is kept if one is already set.
     */
    public static void refreshEmptyCravingsAfterUnlock(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Brings the roll up to date first, so an overdue day change happens before the emptiness
        // check.
        ensureToday(player);

        CompoundTag tag = root(player);
        if (!readStringList(tag, CRAVINGS).isEmpty()) {
            return;
        }

        // Rest days deliberately keep an empty list; refilling here would end the reward break.
        if (SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get() && tag.getInt(STREAK_REST_DAYS) > 0) {
            return;
        }

        SpiceOfLifeBerryConfig.CravingMode mode = SpiceOfLifeBerryConfig.SERVER.cravingMode.get();
        long day = currentCravingDay(player.getServer());
        if (mode == SpiceOfLifeBerryConfig.CravingMode.category_only || dailyCravingCount(player, day) <= 0) {
            return;
        }

        DayPick pick = pickDay(player, day);
        if (pick.foodIds().isEmpty()) {
            return;
        }

        tag.put(CRAVINGS, toListTag(pick.foodIds()));
        // An existing category is kept; the freshly picked one is only used when none was set.
        if (tag.getString(CATEGORY_ID).isBlank() && pick.categoryId() != null) {
            tag.putString(CATEGORY_ID, pick.categoryId());
        }
        // Only the completion entry for the current category survives; completions of earlier
        // exact foods no longer apply to the new list.
        String keptCategoryCompletion = "category:" + tag.getString(CATEGORY_ID);
        List<String> keptCompleted = readStringList(tag, COMPLETED);
        keptCompleted.removeIf(value -> !value.equals(keptCategoryCompletion));
        tag.put(COMPLETED, toListTag(keptCompleted));
        tag.putDouble(PASSIVE_ACC, 0.0D);
        // If the category was already eaten, its earned multiplier stays; otherwise it returns to
        // neutral.
        if (keptCompleted.isEmpty()) {
            tag.putDouble(CATEGORY_MULTIPLIER, 1.0D);
        }
        // Gives the newly filled list a full completion_timer cycle.
        restartCompletionTimer(player, tag);
        sync(player);
    }

    /**
     * Picks a category first, because the food pick may be restricted to that category's items.
     */
    private static DayPick pickDay(ServerPlayer player, long day) {
        SpiceOfLifeBerryConfig.CravingMode mode = SpiceOfLifeBerryConfig.SERVER.cravingMode.get();

        int count = dailyCravingCount(player, day);
        String categoryId = null;
        FoodCategory category = null;
        boolean forceFoodFromCategory = false;

        if (mode == SpiceOfLifeBerryConfig.CravingMode.category_only || mode == SpiceOfLifeBerryConfig.CravingMode.food_and_category) {
            categoryId = chooseCategoryId(player, day);
            Optional<FoodCategory> found = FoodCategoryManager.get(categoryId);
            if (found.isPresent()) {
                category = found.get();
                categoryId = category.id();
                // Evaluates as dimension rule OR (in the Nether AND both Nether force settings
                // on).
                forceFoodFromCategory = DimensionRuleManager.forceFoodFromCategory(player) || isNether(player) && SpiceOfLifeBerryConfig.SERVER.netherForceCategory.get() && SpiceOfLifeBerryConfig.SERVER.netherForceFoodFromCategory.get();
            } else {
                // An unknown category id is logged and dropped, so the day continues with foods
                // only.
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry category '{}' is not valid. Category display will be skipped.", categoryId);
                categoryId = null;
            }
        }

        List<String> foods = List.of();
        if (mode == SpiceOfLifeBerryConfig.CravingMode.food_and_category && categoryId != null && !categoryId.isBlank()) {
            // Hybrid mode: at most 7 exact foods, so together with the category there are at most 8 targets.
            count = Math.min(count, 7);
        }
        if ((mode == SpiceOfLifeBerryConfig.CravingMode.food_only || mode == SpiceOfLifeBerryConfig.CravingMode.food_and_category) && count > 0) {
            // category_only mode and a count of 0 both leave foods empty.
            foods = chooseFoods(player, day, count, forceFoodFromCategory ? category : null);
        }

        return new DayPick(foods, categoryId);
    }

    /**
     * Returns a value in 0..8; a preset override of 0 or more wins over the config, while a
     * negative override means none is set.
     */
    private static int dailyCravingCount(ServerPlayer player, long day) {
        int presetOverride = PlayerCravingPresetManager.cravingCountOverride(player);
        if (presetOverride >= 0) {
            return Math.max(0, Math.min(8, presetOverride));
        }

        int fixed = Math.max(0, Math.min(8, SpiceOfLifeBerryConfig.SERVER.cravingFoodCount.get()));
        if (!SpiceOfLifeBerryConfig.SERVER.randomDailyCravingCountEnabled.get()) {
            return fixed;
        }

        int min = Math.max(0, Math.min(8, SpiceOfLifeBerryConfig.SERVER.randomDailyCravingCountMin.get()));
        int max = Math.max(0, Math.min(8, SpiceOfLifeBerryConfig.SERVER.randomDailyCravingCountMax.get()));
        // Reversed bounds are swapped rather than rejected, e.g. min 5 and max 2 become 2..5.
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        if (min == max) {
            return min;
        }

        // Use a stable per-player/per-day seed so the count stays the same for the whole day.
        long seed = selectionSeed(player, day, 9182736451L);
        int span = max - min + 1;
        // Folds the 64-bit seed into an int by XOR of its halves, then maps it into the span.
        // Example: range 2..5 gives span 4; a folded value of -7 gives floorMod 1, so 3 cravings.
        return min + Math.floorMod((int) (seed ^ (seed >>> 32)), span);
    }

    /**
     * Priority: dimension rule, then forced Nether id, then a configured default that is not blank
     * or "random", then a seeded pick among enabled categories. Returns an empty string when no
     * category is enabled.
     */
    private static String chooseCategoryId(ServerPlayer player, long day) {
        String dimensionCategory = DimensionRuleManager.forcedCategoryOrNull(player);
        if (dimensionCategory != null) {
            return dimensionCategory;
        }
        if (isNether(player) && SpiceOfLifeBerryConfig.SERVER.netherForceCategory.get()) {
            return SpiceOfLifeBerryConfig.SERVER.netherForcedCategoryId.get();
        }

        String configured = SpiceOfLifeBerryConfig.SERVER.defaultCategoryId.get();
        if (configured != null && !configured.isBlank() && !"random".equalsIgnoreCase(configured.trim())) {
            String trimmed = configured.trim();
            // "watery" is treated like "random".
            if (!"watery".equals(trimmed)) {
                return trimmed;
            }
        }

        List<FoodCategory> categories = FoodCategoryManager.all().stream()
                .filter(FoodCategory::enabled)
                .toList();
        if (categories.isEmpty()) {
            return "";
        }

        long seed = selectionSeed(player, day, 132897987541L);
        // Same folding as the count but with its own salt. Example: 5 enabled categories and
        // folded value -12 give index 3, the fourth category in list order.
        int index = Math.floorMod((int) (seed ^ (seed >>> 32)), categories.size());
        return categories.get(index).id();
    }

    private static boolean isNether(ServerPlayer player) {
        // Compares the level's dimension id with minecraft:the_nether.
        ResourceLocation dimension = player.level().dimension().location();
        return ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether").equals(dimension);
    }

    private static List<String> chooseFoods(ServerPlayer player, long day, int count, FoodCategory forcedCategory) {
        // Avoids foods from both this player's recent history and the world-wide history.
        Set<String> recent = new HashSet<>(readRecent(root(player)));
        recent.addAll(SpiceOfLifeBerryWorldData.get(player.getServer()).recentCravingSet());

        List<String> candidates = candidatesFromFoodPool(player, forcedCategory);
        candidates.removeIf(recent::contains);

        // If recent-food protection leaves fewer candidates than the craving count,
        // fall back to the full pool and ignore the recent history.
        if (candidates.size() < count) {
            candidates = candidatesFromFoodPool(player, forcedCategory);
        }
        // A forced category with no usable foods, even after dropping recent-food protection, is
        // ignored and the general pool is used instead.
        if (candidates.isEmpty() && forcedCategory != null) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry forced category '{}' had no edible foods; falling back to the configured food pool without dimension/category forcing.", forcedCategory.id());
            candidates = candidatesFromFoodPool(player, null);
        }
        if (candidates.isEmpty()) {
            return List.of();
        }

        long seed = selectionSeed(player, day, 341873128712L);
        // The Random is seeded per player and day, so the same candidate list produces the same
        // pick order.
        return weightedFoodPick(player, candidates, count, new Random(seed));
    }

    /**
     * The world seed is 0 when there is no server or overworld; the player itself must not be
     * null, since its UUID is read unconditionally.
     */
    private static long selectionSeed(ServerPlayer player, long day, long salt) {
        long worldSeed = 0L;
        if (player != null && player.getServer() != null) {
            ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
            if (overworld != null) {
                worldSeed = overworld.getSeed();
            }
        }

        return CravingSelectionSeed.create(worldSeed, player.getUUID(), day, salt);
    }

    /**
     * Builds a new candidate list on each call; chooseFoods calls it again to rebuild the pool
     * after removing recent foods from the first list. A forced category overrides the pool mode.
     */
    private static List<String> candidatesFromFoodPool(ServerPlayer player, FoodCategory forcedCategory) {
        SpiceOfLifeBerryConfig.FoodPoolMode mode = SpiceOfLifeBerryConfig.SERVER.foodPoolMode.get();
        List<String> base;

        if (forcedCategory != null) {
            base = FoodCategoryManager.edibleItemIdsInCategory(forcedCategory);
        } else if (mode == SpiceOfLifeBerryConfig.FoodPoolMode.vanilla_only) {
            base = allEdibleFoods();
            base.removeIf(id -> !id.startsWith("minecraft:"));
        } else if (mode == SpiceOfLifeBerryConfig.FoodPoolMode.discovered) {
            base = readDiscoveredFoods(player);
            base.removeIf(id -> !FoodDetectionManager.isKnownFoodId(id));
            // Discovered mode only keeps ids still recognised as food, and switches to all
            // registered foods when fewer than the configured minimum remain.
            if (base.size() < SpiceOfLifeBerryConfig.SERVER.minDiscoveredFoodsForCravings.get()) {
                SpiceOfLifeBerry.LOGGER.debug("Spice of Life Berry discovered pool has only {} foods for {}; falling back to all registered foods.", base.size(), player.getGameProfile().getName());
                base = allEdibleFoods();
            }
        } else if (mode == SpiceOfLifeBerryConfig.FoodPoolMode.configured_list) {
            base = edibleIdsFromConfig(SpiceOfLifeBerryConfig.SERVER.configuredFoodPool.get());
        } else if (mode == SpiceOfLifeBerryConfig.FoodPoolMode.category_only) {
            base = allCategoryFoods();
        } else {
            base = allEdibleFoods();
        }

        // Filters apply in a fixed order: whitelist and blacklist, eligibility rules, unlocks,
        // then ids unsuitable as exact cravings.
        applyPoolWhitelistAndBlacklist(base);
        base = CravingFoodRules.filterEligible(player, base);
        base = CravingUnlockManager.filterUnlocked(player, base);
        base.removeIf(ItemStackDataSafety::shouldAvoidAsExactCravingId);
        return base;
    }

    /**
     * Weighted draw without replacement. Duplicates are removed first, keeping first-seen order,
     * and each round removes the chosen food. Example: weights 1 and 3, total 4, roll 2.5; after
     * the first, 1.5 remains; after the second, -1.5, so the second food is picked.
     */
    private static List<String> weightedFoodPick(ServerPlayer player, List<String> candidates, int count, Random random) {
        List<String> remaining = new ArrayList<>(new LinkedHashSet<>(candidates));
        List<String> picked = new ArrayList<>();
        while (!remaining.isEmpty() && picked.size() < count) {
            double total = 0.0D;
            List<Double> weights = new ArrayList<>(remaining.size());
            for (String foodId : remaining) {
                double weight = cravingWeight(player, foodId);
                weights.add(weight);
                total += weight;
            }
            // The 0.0001 floor avoids a zero range when every weight is 0. The default of the last
            // index covers a roll that floating-point rounding leaves just above zero.
            double roll = random.nextDouble() * Math.max(0.0001D, total);
            int selected = remaining.size() - 1;
            for (int i = 0; i < remaining.size(); i++) {
                roll -= weights.get(i);
                if (roll <= 0.0D) {
                    selected = i;
                    break;
                }
            }
            picked.add(remaining.remove(selected));
        }
        return picked;
    }

    /**
     * The simple profile divides by complexity and nutrition, so cheap foods are favoured; the
     * other profiles add to a base of 1, so complex, filling foods are favoured. Example simple:
     * complexity 2, nutrition 6 gives 1/(1+1.6+0.6) = 0.3125. Medium caps both terms, so
     * complexity 6 and nutrition 12 give 1+1.4+1.0 = 3.4.
     */
    private static double cravingWeight(ServerPlayer player, String foodId) {
        int complexity = CravingUnlockManager.recipeComplexity(player, foodId);
        int nutrition = nutritionForFoodId(player, foodId);
        return switch (PlayerCravingPresetManager.effectiveProfile(player)) {
            case simple -> 1.0D / (1.0D + complexity * 0.80D + nutrition * 0.10D);
            case medium -> 1.0D + Math.min(4, complexity) * 0.35D + Math.min(10, nutrition) * 0.10D;
            case hard -> 1.0D + complexity * 0.90D + nutrition * 0.25D;
            case hardcore -> Math.pow(1.0D + complexity * 0.95D + nutrition * 0.30D, 1.35D);
            case balanced -> 1.0D + complexity * 0.15D + nutrition * 0.05D;
        };
    }

    /**
     * Rounds effective nutrition up with a minimum of 1, e.g. 2.5 becomes 3. An unparseable id
     * counts as 1, and a runtime failure falls back to the item's plain food component.
     */
    private static int nutritionForFoodId(ServerPlayer player, String foodId) {
        ResourceLocation id = ResourceLocation.tryParse(foodId);
        if (id == null) {
            return 1;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        try {
            return Math.max(1, (int) Math.ceil(FoodItemRules.effectiveNutrition(player, stack)));
        } catch (RuntimeException ignored) {
            return visibleNutrition(stack, player);
        }
    }

    /**
     * Union of every category returned by all(), including disabled ones, without duplicates and
     * in first-seen order.
     */
    private static List<String> allCategoryFoods() {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (FoodCategory category : FoodCategoryManager.all()) {
            out.addAll(FoodCategoryManager.edibleItemIdsInCategory(category));
        }
        return new ArrayList<>(out);
    }

    /**
     * Entries are trimmed and normalised through ResourceLocation, so " apple " becomes
     * minecraft:apple. Entries that cannot be parsed or are not known foods are logged and
     * skipped.
     */
    private static List<String> edibleIdsFromConfig(List<? extends String> raw) {
        List<String> out = new ArrayList<>();
        for (String value : raw) {
            ResourceLocation id = ResourceLocation.tryParse(value.trim());
            if (id != null && isEdibleItemId(id.toString())) {
                out.add(id.toString());
            } else {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry configured food pool entry is not a valid edible item: {}", value);
            }
        }
        return out;
    }

    /**
     * The blacklist is applied first, so an id listed in both lists is removed. An empty whitelist
     * means no restriction.
     */
    private static void applyPoolWhitelistAndBlacklist(List<String> candidates) {
        Set<String> blacklist = normalizedIdSet(SpiceOfLifeBerryConfig.SERVER.foodPoolBlacklist.get());
        if (!blacklist.isEmpty()) {
            candidates.removeIf(blacklist::contains);
        }

        Set<String> whitelist = normalizedIdSet(SpiceOfLifeBerryConfig.SERVER.foodPoolWhitelist.get());
        if (!whitelist.isEmpty()) {
            candidates.removeIf(id -> !whitelist.contains(id));
        }
    }

    /**
     * Unparseable entries are dropped silently; the remaining ids are in normalised namespace:path
     * form.
     */
    private static Set<String> normalizedIdSet(List<? extends String> raw) {
        Set<String> out = new HashSet<>();
        for (String value : raw) {
            ResourceLocation id = ResourceLocation.tryParse(value.trim());
            if (id != null) {
                out.add(id.toString());
            }
        }
        return out;
    }

    private static boolean isEdibleItemId(String idText) {
        return FoodDetectionManager.isKnownFoodId(idText);
    }

    private static List<String> allEdibleFoods() {
        return new ArrayList<>(FoodDetectionManager.allFoodIds());
    }

    public static EatResult markEaten(ServerPlayer player, ItemStack eaten) {
        // Brings the roll up to date first, so a meal eaten right after a day change counts
        // against the new list.
        ensureToday(player);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(eaten.getItem());
        if (id == null) {
            return EatResult.none();
        }
        String value = id.toString();
        CompoundTag tag = root(player);
        List<String> cravings = readStringList(tag, CRAVINGS);
        List<String> completed = readStringList(tag, COMPLETED);
        // Counts taken before the change are needed to tell whether this meal is the one that
        // finishes the quota.
        int beforeVisibleDone = visibleCompletedCount(tag, completed);
        int beforeVisibleTotal = visibleTargetCount(tag, cravings);
        // Captured before completion flags are set; desiredFoodStreak counts today's meal, so
        // comparing before and after shows whether this meal lifted the streak.
        int streakBefore = desiredFoodStreak(player);

        // An exact craving counts only once per roll, and only for stacks that
        // FoodDetectionManager allows to earn bonuses.
        if (cravings.contains(value) && !completed.contains(value) && FoodDetectionManager.mayCountForBonuses(eaten)) {
            completed.add(value);
            tag.put(COMPLETED, toListTag(completed));
            tag.putBoolean(EXACT_DESIRED_EATEN_TODAY, true);
            restartCompletionTimer(player, tag);
            FarmersDelightCompat.removeNourishmentIfNeeded(player);
            sync(player);
            int afterVisibleDone = visibleCompletedCount(tag, completed);
            // Example: 3 exact cravings with 2 done; eating the third gives 3 done out of 3, so
            // the quota is completed.
            boolean quotaCompleted = beforeVisibleTotal > 0 && afterVisibleDone >= beforeVisibleTotal;
            boolean streakBonus = desiredFoodStreak(player) > streakBefore;
            return new EatResult(true, true, false, quotaCompleted, streakBonus);
        }

        String categoryId = tag.getString(CATEGORY_ID);
        if (categoryId == null || categoryId.isBlank()) {
            return EatResult.none();
        }
        // Once all exact cravings are complete, eating from the category no longer counts.
        if (!cravings.isEmpty()) {
            boolean allExactCompleted = true;
            for (String craving : cravings) {
                if (!completed.contains(craving)) {
                    allExactCompleted = false;
                    break;
                }
            }
            if (allExactCompleted) {
                // Syncs the client even though nothing changed, then reports no match.
                sync(player);
                return EatResult.none();
            }
        }

        String categoryCompletion = "category:" + categoryId;
        if (completed.contains(categoryCompletion)) {
            return EatResult.none();
        }

        Optional<FoodCategory> category = FoodCategoryManager.get(categoryId);
        if (category.isEmpty() || !FoodCategoryManager.contains(category.get(), eaten)) {
            return EatResult.none();
        }
        if (!FoodDetectionManager.mayCountForBonuses(eaten)) {
            return EatResult.none();
        }

        // The category entry is not in COMPLETED yet at this point. Example: 4 cravings with 1
        // done leaves 3, which selects the three-foods-left multiplier.
        int remainingExact = Math.max(0, cravings.size() - completed.size());
        double categoryMultiplier = categoryMultiplierForRemaining(remainingExact, cravings.isEmpty());
        tag.putDouble(CATEGORY_MULTIPLIER, categoryMultiplier);
        completed.add(categoryCompletion);
        // With one exact craving left, the category meal completes it as well. Example: 3 cravings
        // with 2 done marks the last one done too.
        if (remainingExact <= 1 && !cravings.isEmpty()) {
            for (String craving : cravings) {
                if (!completed.contains(craving)) {
                    completed.add(craving);
                }
            }
        }
        tag.put(COMPLETED, toListTag(completed));
        tag.putBoolean(CATEGORY_EATEN_TODAY, true);
        restartCompletionTimer(player, tag);
        FarmersDelightCompat.removeNourishmentIfNeeded(player);
        sync(player);
        int afterVisibleDone = visibleCompletedCount(tag, completed);
        // Unlike the exact branch, this also requires that the quota was not already complete
        // before the meal.
        boolean quotaCompleted = beforeVisibleTotal > 0 && afterVisibleDone >= beforeVisibleTotal && beforeVisibleDone < beforeVisibleTotal;
        boolean streakBonus = desiredFoodStreak(player) > streakBefore;
        return new EatResult(true, false, true, quotaCompleted, streakBonus);
    }

    /**
     * Exact cravings are the visible targets when there are any; otherwise a set category counts
     * as one target and a blank category as none.
     */
    private static int visibleTargetCount(CompoundTag tag, List<String> cravings) {
        int exact = cravings == null ? 0 : cravings.size();
        if (exact > 0) {
            return exact;
        }
        String categoryId = tag.getString(CATEGORY_ID);
        return categoryId == null || categoryId.isBlank() ? 0 : 1;
    }

    /**
     * Every non-blank entry counts, including exact cravings completed through the category; the
     * "category:" entry counts only when there are no exact cravings.
     */
    private static int visibleCompletedCount(CompoundTag tag, List<String> completed) {
        // Reads CRAVINGS from the tag rather than taking the list from the caller.
        boolean exactTargets = !readStringList(tag, CRAVINGS).isEmpty();
        int total = 0;
        for (String value : completed) {
            if (value == null || value.isBlank() || exactTargets && value.startsWith("category:")) {
                continue;
            }
            total++;
        }
        return total;
    }

    /**
     * matched is true when either branch counted the meal; exact and category say which branch.
     * quotaCompleted and streakBonus feed rewards and messages. none() has every flag false.
     */
    public record EatResult(boolean matched, boolean exact, boolean category, boolean quotaCompleted, boolean streakBonus) {
        public static EatResult none() {
            return new EatResult(false, false, false, false, false);
        }
    }


    /**
     * Settles the finished day's streak; the first roll, with no DAY stored, and a disabled streak
     * feature both leave it alone.
     */
    private static void updateDesiredFoodStreakForFinishedDay(ServerPlayer player, CompoundTag tag, long newDay) {
        if (!tag.contains(DAY) || !SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get()) {
            return;
        }

        long finishedDay = tag.getLong(DAY);
        // completion_timer cycles always count as one elapsed day; otherwise at least 1 day,
        // counted from the stored day to the new one.
        long elapsedDays = SpiceOfLifeBerryConfig.SERVER.cravingRefreshMode.get() == SpiceOfLifeBerryConfig.CravingRefreshMode.completion_timer
                ? 1L
                : Math.max(1L, newDay - finishedDay);
        int required = PlayerCravingPresetManager.streakRequired(player);
        int rewardDays = Math.max(0, SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRewardFreezeDays.get());
        int streak = Math.max(0, Math.min(required, tag.getInt(DESIRED_FOOD_STREAK)));
        int restDays = Math.max(0, tag.getInt(STREAK_REST_DAYS));
        boolean exactDone = tag.getBoolean(EXACT_DESIRED_EATEN_TODAY);
        boolean categoryDone = tag.getBoolean(CATEGORY_EATEN_TODAY) && SpiceOfLifeBerryConfig.SERVER.categoryCountsForStreak.get();
        boolean countsForStreak = exactDone || categoryDone;
        // Whole days between the finished day and the new one, capped to int range.
        int skippedDaysAfterFinishedDay = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, elapsedDays - 1L));

        // Rest days run down by the elapsed days, and the streak starts from 0 once they are used
        // up.
        if (restDays > 0) {
            restDays = Math.max(0, restDays - (int) Math.min(Integer.MAX_VALUE, elapsedDays));
            if (restDays == 0) {
                streak = 0;
            }
        } else if (countsForStreak) {
            int before = streak;
            streak = Math.min(required, streak + 1);
            // Reaching the required streak starts a rest break shortened by skipped days. Example:
            // required 5, streak 4, reward 3: the next day gives rest 3; two skipped days give
            // rest 1; three or more give rest 0 and a reset streak.
            if (before < required && streak >= required && rewardDays > 0) {
                restDays = Math.max(0, rewardDays - skippedDaysAfterFinishedDay);
                if (restDays == 0) {
                    streak = 0;
                }
            } else if (skippedDaysAfterFinishedDay > 0) {
                // Days were skipped without eating desired food or desired category food,
                // so the streak is no longer alive.
                streak = 0;
            }
        } else {
            // A finished day without a counting meal breaks the streak.
            streak = 0;
        }

        // Both values are clamped again before storing: streak to 0..required, rest days to 0 or
        // more.
        tag.putInt(DESIRED_FOOD_STREAK, Math.max(0, Math.min(required, streak)));
        tag.putInt(STREAK_REST_DAYS, Math.max(0, restDays));
    }

    /**
     * Exact meals take priority over category meals. The tier follows the size of the craving
     * list, not the completions, and an empty list counts as one food.
     */
    public static double desiredFoodRegenBonus(ServerPlayer player) {
        CompoundTag tag = root(player);
        if (tag.getBoolean(EXACT_DESIRED_EATEN_TODAY)) {
            int total = Math.max(1, readStringList(tag, CRAVINGS).size());
            if (total >= 3) {
                return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForThreeFoods.get();
            }
            if (total == 2) {
                return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForTwoFoods.get();
            }
            return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForOneFood.get();
        }
        if (tag.getBoolean(CATEGORY_EATEN_TODAY)) {
            boolean categoryOnly = readStringList(tag, CRAVINGS).isEmpty();
            if (categoryOnly) {
                return SpiceOfLifeBerryConfig.SERVER.strongCategoryRegenBonus.get();
            }
            return SpiceOfLifeBerryConfig.SERVER.categoryRegenBonus.get();
        }
        return 0.0D;
    }

    /**
     * Skipped when the mod or the boost is off, for creative or spectator players, and for a null
     * or empty stack.
     */
    public static void startPostEatingRegenBoost(ServerPlayer player, ItemStack eaten, EatResult eatResult) {
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
            return;
        }
        if (!SpiceOfLifeBerryConfig.SERVER.postEatingRegenBoostEnabled.get()) {
            return;
        }
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        if (eaten == null || eaten.isEmpty()) {
            return;
        }

        // Uses the stack's own food component (at least 1), not the effective nutrition used for
        // weights.
        int nutrition = visibleNutrition(eaten, player);
        double foodBonus = postEatingBaseRegenBonus(nutrition);
        int durationSeconds = postEatingRegenDurationSeconds(nutrition);
        double desiredBonus = postEatingDesiredBonus(player, eatResult);

        double maxBonus = Math.max(0.0D, SpiceOfLifeBerryConfig.SERVER.postEatingRegenMaxBonus.get());
        // Base tier bonus plus desired bonus, clamped to 0..max. Example: nutrition 6 picks the
        // 5–6 tier; a 10 second duration becomes 200 ticks.
        double totalBonus = Math.min(maxBonus, Math.max(0.0D, foodBonus + desiredBonus));
        int ticks = Math.max(0, durationSeconds * 20);

        if (totalBonus <= 0.0D || ticks <= 0) {
            return;
        }

        CompoundTag tag = root(player);
        int currentTicks = Math.max(0, tag.getInt(POST_EATING_REGEN_TICKS));
        double currentBonus = Math.max(0.0D, tag.getDouble(POST_EATING_REGEN_BONUS));

        // Do not stack: a new food can only raise the current bonus and duration
        // to the larger of the old and new values.
        tag.putInt(POST_EATING_REGEN_TICKS, Math.max(currentTicks, ticks));
        tag.putDouble(POST_EATING_REGEN_BONUS, Math.max(currentBonus, totalBonus));
    }

    /**
     * Called once per tick; both keys are removed as soon as the count reaches 0. Example: 1 tick
     * left is stored as 0 and then removed.
     */
    public static void tickPostEatingRegenBoost(ServerPlayer player) {
        CompoundTag tag = root(player);
        int ticks = tag.getInt(POST_EATING_REGEN_TICKS);
        if (ticks <= 0) {
            tag.remove(POST_EATING_REGEN_TICKS);
            tag.remove(POST_EATING_REGEN_BONUS);
            return;
        }
        tag.putInt(POST_EATING_REGEN_TICKS, ticks - 1);
        if (ticks - 1 <= 0) {
            tag.remove(POST_EATING_REGEN_TICKS);
            tag.remove(POST_EATING_REGEN_BONUS);
        }
    }

    /**
     * Clamps the stored bonus to the current maximum setting, and clears leftover keys when no
     * ticks remain.
     */
    public static double postEatingRegenBonus(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.postEatingRegenBoostEnabled.get()) {
            return 0.0D;
        }

        CompoundTag tag = root(player);
        int ticks = tag.getInt(POST_EATING_REGEN_TICKS);
        if (ticks <= 0) {
            tag.remove(POST_EATING_REGEN_TICKS);
            tag.remove(POST_EATING_REGEN_BONUS);
            return 0.0D;
        }

        double maxBonus = Math.max(0.0D, SpiceOfLifeBerryConfig.SERVER.postEatingRegenMaxBonus.get());
        return Math.max(0.0D, Math.min(maxBonus, tag.getDouble(POST_EATING_REGEN_BONUS)));
    }

    /**
     * Nutrition from the food component, at least 1; a missing component or a runtime failure both
     * give 1.
     */
    private static int visibleNutrition(ItemStack stack, ServerPlayer player) {
        try {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food == null) {
                return 1;
            }
            return Math.max(1, food.nutrition());
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    /**
     * Tiers: 1–2, 3–4, 5–6, 7–10, 11 and above; callers pass nutrition of at least 1.
     */
    private static double postEatingBaseRegenBonus(int nutrition) {
        if (nutrition <= 2) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenBonus1To2.get();
        }
        if (nutrition <= 4) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenBonus3To4.get();
        }
        if (nutrition <= 6) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenBonus5To6.get();
        }
        if (nutrition <= 10) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenBonus7To10.get();
        }
        return SpiceOfLifeBerryConfig.SERVER.postEatingRegenBonus11Plus.get();
    }

    /**
     * Uses the same nutrition tiers as the bonus, returning seconds that the caller converts to
     * ticks.
     */
    private static int postEatingRegenDurationSeconds(int nutrition) {
        if (nutrition <= 2) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenDuration1To2Seconds.get();
        }
        if (nutrition <= 4) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenDuration3To4Seconds.get();
        }
        if (nutrition <= 6) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenDuration5To6Seconds.get();
        }
        if (nutrition <= 10) {
            return SpiceOfLifeBerryConfig.SERVER.postEatingRegenDuration7To10Seconds.get();
        }
        return SpiceOfLifeBerryConfig.SERVER.postEatingRegenDuration11PlusSeconds.get();
    }

    /**
     * Uses the same tiers as desiredFoodRegenBonus, but judges the single meal's EatResult instead
     * of the day's flags.
     */
    private static double postEatingDesiredBonus(ServerPlayer player, EatResult eatResult) {
        if (eatResult == null || !eatResult.matched()) {
            return 0.0D;
        }
        CompoundTag tag = root(player);
        if (eatResult.exact()) {
            int total = Math.max(1, readStringList(tag, CRAVINGS).size());
            if (total >= 3) {
                return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForThreeFoods.get();
            }
            if (total == 2) {
                return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForTwoFoods.get();
            }
            return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForOneFood.get();
        }
        if (eatResult.category()) {
            boolean categoryOnly = readStringList(tag, CRAVINGS).isEmpty();
            return categoryOnly ? SpiceOfLifeBerryConfig.SERVER.strongCategoryRegenBonus.get() : SpiceOfLifeBerryConfig.SERVER.categoryRegenBonus.get();
        }
        return 0.0D;
    }

    public static boolean hasExactDesiredFoodToday(ServerPlayer player) {
        return root(player).getBoolean(EXACT_DESIRED_EATEN_TODAY);
    }

    public static boolean hasCategoryFoodToday(ServerPlayer player) {
        return root(player).getBoolean(CATEGORY_EATEN_TODAY);
    }

    /**
     * The shown streak includes today when today already counts. Example: stored 2, an exact
     * craving eaten today and required 5 give 3.
     */
    public static int desiredFoodStreak(ServerPlayer player) {
        int required = PlayerCravingPresetManager.streakRequired(player);
        CompoundTag tag = root(player);
        if (tag.getInt(STREAK_REST_DAYS) > 0) {
            // During a reward break the visible streak stays complete.
            return required;
        }
        int stored = Math.max(0, tag.getInt(DESIRED_FOOD_STREAK));
        // Category meals count toward the streak only when categoryCountsForStreak is on.
        if (tag.getBoolean(EXACT_DESIRED_EATEN_TODAY) || (tag.getBoolean(CATEGORY_EATEN_TODAY) && SpiceOfLifeBerryConfig.SERVER.categoryCountsForStreak.get())) {
            stored++;
        }
        return Math.max(0, Math.min(required, stored));
    }

    public static int desiredFoodStreakRequired(ServerPlayer player) {
        return PlayerCravingPresetManager.streakRequired(player);
    }

    public static int streakRestDays(ServerPlayer player) {
        return Math.max(0, root(player).getInt(STREAK_REST_DAYS));
    }


    /**
     * Also true when the displayed streak has reached the requirement today, before the day roll
     * actually starts the rest break.
     */
    public static boolean isStreakRewardActive(ServerPlayer player) {
        if (player == null || !SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get()) {
            return false;
        }
        return streakRestDays(player) > 0 || desiredFoodStreak(player) >= desiredFoodStreakRequired(player);
    }

    /**
     * Configured rest break length, at least 0, sent to the client as the total.
     */
    public static int streakRestDaysTotal() {
        return Math.max(0, SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRewardFreezeDays.get());
    }

    /**
     * An exact meal today gives the exact-food percentage, otherwise a category meal gives the
     * category one, otherwise the base percentage applies.
     */
    public static double sleepHungerLossPercent(ServerPlayer player) {
        CompoundTag tag = root(player);
        if (tag.getBoolean(EXACT_DESIRED_EATEN_TODAY)) {
            return SpiceOfLifeBerryConfig.SERVER.desiredFoodSleepHungerLossPercent.get();
        }
        if (tag.getBoolean(CATEGORY_EATEN_TODAY)) {
            return SpiceOfLifeBerryConfig.SERVER.categorySleepHungerLossPercent.get();
        }
        return SpiceOfLifeBerryConfig.SERVER.baseSleepHungerLossPercent.get();
    }

    /**
     * Each known food is recorded once, in first-discovery order, and every known food with a
     * registry id is also passed on to CravingUnlockManager.
     */
    public static void rememberDiscoveredFood(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || !FoodDetectionManager.isKnownFood(stack)) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return;
        }
        CompoundTag tag = root(player);
        List<String> discovered = readStringList(tag, DISCOVERED);
        String value = id.toString();
        if (!discovered.contains(value)) {
            discovered.add(value);
            tag.put(DISCOVERED, toListTag(discovered));
        }
        CravingUnlockManager.rememberInventoryItem(player, stack);
    }

    private static List<String> readDiscoveredFoods(ServerPlayer player) {
        return readStringList(root(player), DISCOVERED);
    }

    /**
     * Whether the stack is an unfinished craving that the config allows to be eaten at full hunger.
     */
    public static boolean canEatAtFullHunger(ServerPlayer player, ItemStack stack) {
        // Each setting only covers its own kind of target: exact foods or category foods.
        if (SpiceOfLifeBerryConfig.SERVER.allowEatingDesiredFoodWhenFull.get() && isUncompletedExactDesiredFood(player, stack)) {
            return true;
        }
        return SpiceOfLifeBerryConfig.SERVER.allowEatingDesiredCategoryWhenFull.get() && isUncompletedDesiredCategoryFood(player, stack);
    }

    public static boolean isUncompletedDesiredFoodOrCategory(ServerPlayer player, ItemStack stack) {
        return isUncompletedExactDesiredFood(player, stack) || isUncompletedDesiredCategoryFood(player, stack);
    }

    /**
     * Rolls first so the check uses the current list. Only known foods that are in the list and
     * not yet completed qualify.
     */
    public static boolean isUncompletedExactDesiredFood(ServerPlayer player, ItemStack stack) {
        ensureToday(player);
        if (stack.isEmpty() || !FoodDetectionManager.isKnownFood(stack)) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        String value = id.toString();
        CompoundTag tag = root(player);
        List<String> cravings = readStringList(tag, CRAVINGS);
        List<String> completed = readStringList(tag, COMPLETED);
        return cravings.contains(value) && !completed.contains(value);
    }

    /**
     * Requires a set category whose completion entry is not yet recorded and that contains the
     * stack.
     */
    public static boolean isUncompletedDesiredCategoryFood(ServerPlayer player, ItemStack stack) {
        ensureToday(player);
        if (stack.isEmpty() || !FoodDetectionManager.isKnownFood(stack)) {
            return false;
        }
        CompoundTag tag = root(player);
        List<String> completed = readStringList(tag, COMPLETED);
        String categoryId = tag.getString(CATEGORY_ID);
        if (categoryId == null || categoryId.isBlank()) {
            return false;
        }
        if (completed.contains("category:" + categoryId)) {
            return false;
        }
        Optional<FoodCategory> category = FoodCategoryManager.get(categoryId);
        return category.isPresent() && FoodCategoryManager.contains(category.get(), stack);
    }

    /**
     * Days with only a category use their own multiplier. Otherwise the tier follows the exact
     * foods still left: 3 or more, 2, or fewer.
     */
    private static double categoryMultiplierForRemaining(int remainingExact, boolean categoryOnly) {
        if (categoryOnly) {
            return SpiceOfLifeBerryConfig.SERVER.categoryOnlyPassiveMultiplier.get();
        }
        if (remainingExact >= 3) {
            return SpiceOfLifeBerryConfig.SERVER.categoryBonusMultiplierWithThreeFoodsLeft.get();
        }
        if (remainingExact == 2) {
            return SpiceOfLifeBerryConfig.SERVER.categoryBonusMultiplierWithTwoFoodsLeft.get();
        }
        return SpiceOfLifeBerryConfig.SERVER.categoryBonusMultiplierWithOneFoodLeft.get();
    }

    public static double cravingPassiveMultiplier(ServerPlayer player) {
        return cravingPassiveMultiplier(player, false);
    }

    public static double cravingPassiveMultiplier(ServerPlayer player, boolean elytra) {
        CompoundTag tag = root(player);

        // During a reward freeze only the freeze drain multiplier applies.
        if (SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get()
                && SpiceOfLifeBerryConfig.SERVER.streakFreezeAffectsPassiveHunger.get()
                && (!elytra || SpiceOfLifeBerryConfig.SERVER.streakFreezeAffectsElytra.get())
                && tag.getInt(STREAK_REST_DAYS) > 0) {
            return Math.max(0.0D, HungerRules.hungerEffectFreezeDrainMultiplier(player));
        }

        // Counts every entry without the category prefix as done, including exact cravings
        // completed through the category.
        int total = readStringList(tag, CRAVINGS).size();
        int done = 0;
        for (String value : readStringList(tag, COMPLETED)) {
            if (!value.startsWith("category:")) {
                done++;
            }
        }

        double exactMultiplier = 1.0D;
        if (total > 0 && done > 0) {
            double progress = Math.max(0.0D, Math.min(1.0D, done / (double) total));
            // Example: 4 cravings with 1 done gives 0.75; with a category multiplier of 0.5 the
            // result is 0.375. All done gives 0.
            exactMultiplier = done >= total ? 0.0D : Math.max(0.0D, 1.0D - progress);
        }

        // A missing multiplier is treated as neutral.
        double categoryMultiplier = tag.contains(CATEGORY_MULTIPLIER) ? tag.getDouble(CATEGORY_MULTIPLIER) : 1.0D;

        double result = Math.max(0.0D, Math.min(1.0D, exactMultiplier * categoryMultiplier));
        if (result <= 0.0D) {
            // A fully satisfied craving still keeps the freeze drain multiplier as a floor.
            result = Math.max(result, HungerRules.hungerEffectFreezeDrainMultiplier(player));
        }
        return Math.max(0.0D, Math.min(1.0D, result));
    }

    /**
     * Same as the passive multiplier without elytra handling.
     */
    public static double cravingActionExhaustionMultiplier(ServerPlayer player) {
        return cravingPassiveMultiplier(player, false);
    }

    /**
     * Returns the new running total so the caller can decide when enough has built up; the value
     * is not clamped here.
     */
    public static double addPassiveAccumulator(ServerPlayer player, double amount) {
        CompoundTag tag = root(player);
        double acc = tag.getDouble(PASSIVE_ACC) + amount;
        tag.putDouble(PASSIVE_ACC, acc);
        return acc;
    }

    /**
     * Never drops below zero, even when more is subtracted than stored.
     */
    public static void subtractPassiveAccumulator(ServerPlayer player, double amount) {
        CompoundTag tag = root(player);
        double next = Math.max(0.0D, tag.getDouble(PASSIVE_ACC) - amount);
        tag.putDouble(PASSIVE_ACC, next);
    }

    public static void resetPassiveAccumulator(ServerPlayer player) {
        root(player).putDouble(PASSIVE_ACC, 0.0D);
    }

    /**
     * Negative tick counts are stored as 0.
     */
    public static void setFireworkBoostTicks(ServerPlayer player, int ticks) {
        root(player).putInt(FIREWORK_BOOST_TICKS, Math.max(0, ticks));
    }

    public static int getFireworkBoostTicks(ServerPlayer player) {
        return root(player).getInt(FIREWORK_BOOST_TICKS);
    }

    /**
     * Counts down one per call and stops at 0.
     */
    public static void tickFireworkBoost(ServerPlayer player) {
        int ticks = getFireworkBoostTicks(player);
        if (ticks > 0) {
            root(player).putInt(FIREWORK_BOOST_TICKS, ticks - 1);
        }
    }

    /**
     * Sleep tracking restarts at the current day, so days spent offline add no debt. The world
     * unlock flag is copied to the player.
     */
    public static void onLogin(ServerPlayer player) {
        CompoundTag tag = root(player);
        long currentDay = currentWorldDay(player);
        tag.putLong(LAST_SLEEP_DAY, currentDay);
        tag.putBoolean(SLEPT_THIS_DAY, false);
        tag.putBoolean(WAS_SLEEPING, player.isSleeping());
        tag.putBoolean(POST_DRAGON_UNLOCKED, SpiceOfLifeBerryWorldData.get(player.getServer()).progressionUnlocked());
        // Runs before ensureToday, so a roll triggered here sees whatever the inventory scan
        // records.
        CravingUnlockManager.scanInventory(player);
        ensureToday(player);
        sync(player);
    }

    /**
     * Runs every tick. A missing last-day entry is set up on the first call.
     */
    public static void handleSleepDebtTick(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.enableSleepDebt.get()) {
            return;
        }

        CompoundTag tag = root(player);
        long currentDay = currentWorldDay(player);

        if (!tag.contains(LAST_SLEEP_DAY)) {
            tag.putLong(LAST_SLEEP_DAY, currentDay);
            tag.putBoolean(SLEPT_THIS_DAY, false);
        }

        long lastDay = tag.getLong(LAST_SLEEP_DAY);
        if (currentDay > lastDay) {
            boolean countedAsSlept = tag.getBoolean(SLEPT_THIS_DAY) || tag.getBoolean(WAS_SLEEPING);

            // Debt is only added for the immediately completed day when the player
            // neither slept nor was sleeping at the day change.
            if (currentDay == lastDay + 1L && !countedAsSlept) {
                addSleepDebt(player, SpiceOfLifeBerryConfig.SERVER.sleepDebtIncreasePerMissedNight.get());
            }

            tag.putLong(LAST_SLEEP_DAY, currentDay);
            tag.putBoolean(SLEPT_THIS_DAY, false);
        }

        boolean wasSleeping = tag.getBoolean(WAS_SLEEPING);
        boolean sleeping = player.isSleeping();

        if (wasSleeping && !sleeping) {
            // Sleeping on the previous tick but not now: the player just woke up.
            tag.putBoolean(SLEPT_THIS_DAY, true);
            applyWakeUpHunger(player);
            reduceSleepDebtAfterSleep(player);
        }

        // Stored for the next tick's edge check; the day-change test above also reads it as a
        // sleep in progress.
        tag.putBoolean(WAS_SLEEPING, sleeping);
    }

    /**
     * Loss = ceil(current × percent / 100). Example: 18 food at 25% loses ceil(4.5) = 5, leaving
     * 13. Players at or above minGood are not pushed below it; players already below it can drop
     * to 0.
     */
    private static void applyWakeUpHunger(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }

        FoodData food = player.getFoodData();
        double current = HungerRules.currentFood(player);
        double loss = Math.ceil(current * (sleepHungerLossPercent(player) / 100.0D));
        int minGood = SpiceOfLifeBerryConfig.SERVER.minHungerAfterGoodSleep.get();
        double target;
        if (current >= minGood) {
            target = Math.max(minGood, current - loss);
        } else {
            target = Math.max(0.0D, current - loss);
        }

        // Fractional hunger keeps the exact target; otherwise it is rounded and clamped to 0..20.
        // Saturation is then adjusted to the resulting level.
        if (FractionalHunger.enabledSafe()) {
            FractionalHunger.set(player, target);
        } else {
            food.setFoodLevel(Math.max(0, Math.min(20, (int) Math.round(target))));
        }
        HungerRules.applySaturationPolicy(food, food.getFoodLevel());
        FarmersDelightCompat.removeNourishmentIfNeeded(player);
    }

    /**
     * Non-positive amounts are ignored, and the total is capped at the configured maximum.
     */
    private static void addSleepDebt(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return;
        }
        CompoundTag tag = root(player);
        int max = SpiceOfLifeBerryConfig.SERVER.sleepDebtMaxPoints.get();
        int next = Math.min(max, tag.getInt(SLEEP_DEBT) + amount);
        tag.putInt(SLEEP_DEBT, next);
    }

    private static void reduceSleepDebtAfterSleep(ServerPlayer player) {
        CompoundTag tag = root(player);
        // Either clears all debt or removes a fixed amount, never going below zero.
        if (SpiceOfLifeBerryConfig.SERVER.sleepDebtResetOnSleep.get()) {
            tag.putInt(SLEEP_DEBT, 0);
            return;
        }

        int next = Math.max(0, tag.getInt(SLEEP_DEBT) - SpiceOfLifeBerryConfig.SERVER.sleepDebtReductionPerSleep.get());
        tag.putInt(SLEEP_DEBT, next);
    }

    /**
     * Returns 1 + debt × percent / 100, with debt clamped to the maximum. Example: 3 points at 10%
     * gives 1.3. Returns 1 when sleep debt is off.
     */
    public static double sleepDebtMultiplier(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.enableSleepDebt.get()) {
            return 1.0D;
        }
        int max = SpiceOfLifeBerryConfig.SERVER.sleepDebtMaxPoints.get();
        int debt = Math.max(0, Math.min(max, root(player).getInt(SLEEP_DEBT)));
        double percent = SpiceOfLifeBerryConfig.SERVER.sleepDebtPassiveHungerPercentPerPoint.get();
        return 1.0D + debt * (percent / 100.0D);
    }

    public static boolean isPostDragonUnlocked(ServerPlayer player) {
        // The world flag also counts, so players joining later inherit the unlock.
        return root(player).getBoolean(POST_DRAGON_UNLOCKED) || SpiceOfLifeBerryWorldData.get(player.getServer()).progressionUnlocked();
    }

    /**
     * A single player's unlock always sets the world-wide flag for everyone.
     */
    public static void setPostDragonUnlocked(ServerPlayer player) {
        setGlobalPostDragonUnlocked(player.getServer(), true, player);
    }

    public static void setGlobalPostDragonUnlocked(MinecraftServer server, boolean value, ServerPlayer actor) {
        setGlobalPostDragonUnlocked(server, value, actor, null, null);
    }

    /**
     * Writes the world flag, then updates and syncs every online player; offline players pick it
     * up at login or through isPostDragonUnlocked. The announcement only goes out on a
     * false-to-true change when enabled, and a reset is only reported to the actor.
     */
    public static void setGlobalPostDragonUnlocked(MinecraftServer server, boolean value, ServerPlayer actor, ResourceLocation triggerId, Component triggerName) {
        SpiceOfLifeBerryWorldData data = SpiceOfLifeBerryWorldData.get(server);
        boolean was = data.progressionUnlocked();
        data.setProgressionUnlocked(value);
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            CompoundTag tag = root(online);
            tag.putBoolean(POST_DRAGON_UNLOCKED, value);
            sync(online);
            if (value && !was && SpiceOfLifeBerryConfig.SERVER.announceProgressionUnlock.get()) {
                online.displayClientMessage(buildProgressionUnlockMessage(actor, triggerId, triggerName), false);
            }
        }
        if (!value && actor != null) {
            actor.displayClientMessage(Component.translatable("spice_of_life_berry.progression.reset"), false);
        }
    }

    /**
     * A blank template falls back to a translation key. Otherwise {player}, {boss}, {boss_id} and
     * {dimension} are replaced, with "server" and "progression target" as defaults when no actor
     * or name is given.
     */
    private static Component buildProgressionUnlockMessage(ServerPlayer actor, ResourceLocation triggerId, Component triggerName) {
        String template = SpiceOfLifeBerryConfig.SERVER.progressionUnlockMessage.get();
        if (template == null || template.isBlank()) {
            return Component.translatable("spice_of_life_berry.progression.unlocked");
        }
        String playerName = actor == null ? "server" : actor.getGameProfile().getName();
        String bossName = triggerName == null ? "progression target" : triggerName.getString();
        String bossId = triggerId == null ? "" : triggerId.toString();
        String dimension = actor == null ? "" : actor.level().dimension().location().toString();
        String message = template
                .replace("{player}", playerName)
                .replace("{boss}", bossName)
                .replace("{boss_id}", bossId)
                .replace("{dimension}", dimension);
        return Component.literal(message);
    }

    /**
     * Only active in advancement mode and before the unlock. An unparseable id or an unknown
     * advancement is ignored, and runtime failures are logged instead of thrown.
     */
    public static void checkAdvancementUnlock(ServerPlayer player) {
        if (SpiceOfLifeBerryConfig.SERVER.progressionUnlockMode.get() != SpiceOfLifeBerryConfig.ProgressionUnlockMode.advancement) {
            return;
        }
        if (isPostDragonUnlocked(player)) {
            return;
        }

        ResourceLocation id = ResourceLocation.tryParse(SpiceOfLifeBerryConfig.SERVER.progressionAdvancementId.get());
        if (id == null) {
            return;
        }

        try {
            AdvancementHolder holder = player.getServer().getAdvancements().get(id);
            if (holder == null) {
                return;
            }
            if (player.getAdvancements().getOrStartProgress(holder).isDone()) {
                // The advancement id text doubles as the trigger name in the message.
                setGlobalPostDragonUnlocked(player.getServer(), true, player, id, Component.literal(id.toString()));
            }
        } catch (RuntimeException ex) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry could not check progression advancement '{}': {}", id, ex.toString());
        }
    }

    public static void copyOnClone(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        // copy() makes the new player's compound independent of the old one, so all craving,
        // streak and sleep state carries over.
        CompoundTag oldRoot = root(oldPlayer).copy();
        newPlayer.getPersistentData().put(ROOT, oldRoot);
    }

    public static void applyDeathProgressRules(ServerPlayer player) {
        CompoundTag tag = root(player);
        boolean changed = false;
        if (SpiceOfLifeBerryConfig.SERVER.resetDesiredFoodStreakOnDeath.get()) {
            tag.putInt(DESIRED_FOOD_STREAK, 0);
            changed = true;
        }
        if (SpiceOfLifeBerryConfig.SERVER.cancelStreakBonusOnDeath.get()) {
            tag.putInt(STREAK_REST_DAYS, 0);
            changed = true;
        }
        // The regeneration boost always ends on death; it is not part of the sync payload, so
        // clearing it alone does not trigger a sync.
        tag.remove(POST_EATING_REGEN_TICKS);
        tag.remove(POST_EATING_REGEN_BONUS);
        if (changed) {
            sync(player);
        }
    }

    /**
     * Exact foods are sent with their id as key, icon and name and no description. The category
     * entry is added only when its id still resolves. Streak figures go through the same getters
     * the server uses.
     */
    public static void sync(ServerPlayer player) {
        CompoundTag tag = root(player);

        List<CravingSyncPayload.Entry> entries = new ArrayList<>();

        for (String foodId : readStringList(tag, CRAVINGS)) {
            entries.add(new CravingSyncPayload.Entry(foodId, foodId, foodId, "", false));
        }

        String categoryId = tag.getString(CATEGORY_ID);
        if (categoryId != null && !categoryId.isBlank()) {
            FoodCategoryManager.get(categoryId).ifPresent(category ->
                    entries.add(new CravingSyncPayload.Entry(
                            category.completionId(),
                            category.iconItem(),
                            category.displayName(),
                            category.description(),
                            true
                    ))
            );
        }

        SpiceOfLifeBerryNetwork.sendCravingSync(player, new CravingSyncPayload(
                entries,
                readStringList(tag, COMPLETED),
                desiredFoodStreak(player),
                desiredFoodStreakRequired(player),
                streakRestDays(player),
                streakRestDaysTotal()
        ));
        SpiceOfLifeBerryNetwork.sendFoodRules(player);
    }

    /**
     * Newest cravings go first. Capacity is history days × the configured count clamped to 1..8.
     * Example: 2 days and count 3 keep 6 ids. A day setting of 0 or less clears the history.
     */
    private static void pushRecent(CompoundTag tag, List<String> oldCravings) {
        int maxDays = SpiceOfLifeBerryConfig.SERVER.recentCravingHistoryDays.get();
        if (maxDays <= 0) {
            tag.put(RECENT, new ListTag());
            return;
        }

        List<String> recent = readRecent(tag);
        recent.addAll(0, oldCravings);
        int maxItems = Math.max(0, maxDays * Math.max(1, Math.min(8, SpiceOfLifeBerryConfig.SERVER.cravingFoodCount.get())));
        if (recent.size() > maxItems) {
            recent = new ArrayList<>(recent.subList(0, maxItems));
        }
        tag.put(RECENT, toListTag(recent));
    }

    private static List<String> readRecent(CompoundTag tag) {
        return readStringList(tag, RECENT);
    }

    private static ListTag toListTag(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        return list;
    }

    /**
     * Always returns a new mutable list, empty when the key is absent, and reads the entries as
     * string tags.
     */
    private static List<String> readStringList(CompoundTag tag, String key) {
        List<String> out = new ArrayList<>();
        if (!tag.contains(key)) {
            return out;
        }
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getString(i));
        }
        return out;
    }

    /**
     * categoryId is null when the mode has no category or the chosen one was invalid.
     */
    private record DayPick(List<String> foodIds, String categoryId) {
    }
}
