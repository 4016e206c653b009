/*
 * Declares the mod's two NeoForge configuration specs, one for gameplay rules and one for
 * client-side display, and exposes every entry as a public handle whose get() returns the loaded,
 * validated value. The static initializer runs each holder class's constructor against its own
 * fresh ModConfigSpec.Builder and only then calls build(). That order matters because define, push
 * and pop record entries and table paths inside the builder, and build() turns what was recorded
 * into the spec. register binds both finished specs to TOML files and must be called with the
 * mod's container. The nested enums supply the allowed values for the enum-typed entries, which
 * defineEnum stores in the files by constant name.
 */
package com.zalroza.spiceoflifeberry;

import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All state here is static and is created exactly once, when the class is first initialized, so
 * every reader shares the same SERVER, CLIENT and spec instances.
 */
public final class SpiceOfLifeBerryConfig {

    /**
     * Spec built from everything the Server constructor defined. It is the object register hands
     * to the container for the server file, and it is assigned only after the Server holder has
     * finished defining entries.
     */
    public static final ModConfigSpec SERVER_SPEC;
    /**
     * Typed handles into SERVER_SPEC. Each field's get() yields whatever the loaded server file
     * holds, after the spec has applied the ranges and element checks declared in the constructor.
     */
    public static final Server SERVER;

    /**
     * Spec built from the Client holder's definitions and bound by register to the client file. It
     * is independent of SERVER_SPEC, so a client entry can never appear in the server file or the
     * reverse.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    /**
     * Typed handles into CLIENT_SPEC for display, sound and animation settings, read through get()
     * like the server handles.
     */
    public static final Client CLIENT;

    static {
        // Each spec gets its own builder because a builder collects every path defined on it. One
        // shared builder would fold client and server entries into a single spec and a single
        // file.
        ModConfigSpec.Builder serverBuilder = new ModConfigSpec.Builder();
        // The constructor must run before build() on the next line. Every define call adds an
        // entry to serverBuilder, and anything defined after build() would not be part of
        // SERVER_SPEC.
        SERVER = new Server(serverBuilder);
        // build() freezes the server entries collected so far into the spec that register later
        // hands to the mod container.
        SERVER_SPEC = serverBuilder.build();

        // Same two-step pattern as the server block, with a separate builder so the client file
        // carries only client entries.
        ModConfigSpec.Builder clientBuilder = new ModConfigSpec.Builder();
        // As with Server, the Client constructor has to finish all its push, define and pop calls
        // before the builder is built.
        CLIENT = new Client(clientBuilder);
        CLIENT_SPEC = clientBuilder.build();
    }

    /**
     * Registers both specs with the container under a spice_of_life_berry subfolder. A SERVER-type
     * config is loaded per world from that world's server config folder, and its values are sent
     * to clients that join. A CLIENT-type config lives in the game's config directory and stays on
     * the local machine. Call this once during mod construction, when the container is available.
     */
    public static void register(ModContainer modContainer) {
        // The relative file name lands inside the world's server config folder, so each world
        // keeps its own copy of these gameplay rules.
        modContainer.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC, "spice_of_life_berry/server.toml");
        // The client file name uses the same subfolder, but it resolves under the game's shared
        // config directory rather than under a world.
        modContainer.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "spice_of_life_berry/client.toml");
    }

    /**
     * Allowed values for hungerDrainMode, defaulting to exhaustion_based. Constant names are
     * lower-case because defineEnum writes and reads them verbatim in the TOML. Renaming a
     * constant makes existing files fail validation for that entry, so the spec puts the default
     * back.
     */
    public enum HungerDrainMode {
        time_based,
        exhaustion_based,
        time_and_exhaustion
    }

    /**
     * Allowed values for starvationClearMode, defaulting to hunger_above_zero. halfHungerThreshold
     * in the starvation section, default 10.0 on a 0 to 20 range, is the only half-hunger number
     * this file defines.
     */
    public enum StarvationClearMode {
        hunger_above_zero,
        hunger_above_half,
        full_hunger,
        craving_only
    }

    /**
     * Allowed values for cravingMode, defaulting to food_only. As with the other enums, the
     * constant names are the exact strings a server file must contain.
     */
    public enum CravingMode {
        food_only,
        category_only,
        food_and_category
    }

    /**
     * Allowed values for cravingRefreshMode, defaulting to world_day.
     */
    public enum CravingRefreshMode {
        world_day,
        completion_timer
    }

    /**
     * Allowed values for foodPoolMode, defaulting to all_registered. The configured list, the
     * whitelist and blacklist, and minDiscoveredFoodsForCravings are separate entries, and none of
     * them is tied to a mode by the spec itself.
     */
    public enum FoodPoolMode {
        all_registered,
        vanilla_only,
        discovered,
        configured_list,
        category_only
    }

    /**
     * Five difficulty profiles in order. The cravingDifficultyProfile entry defaults to balanced,
     * the third of the five.
     */
    public enum CravingDifficultyProfile {
        simple,
        medium,
        balanced,
        hard,
        hardcore
    }

    /**
     * Allowed values for progressionUnlockMode, defaulting to entity_kill.
     * progressionAdvancementId and progressionEntityIds are both defined whatever mode is chosen,
     * so the file always contains them.
     */
    public enum ProgressionUnlockMode {
        advancement,
        entity_kill,
        command,
        disabled
    }

    /**
     * Client-side particle style choices, defaulting to random_safe. The particle ids in the same
     * section are separate plain string entries.
     */
    public enum DesiredFoodParticleStyle {
        random_safe,
        gentle_green,
        hearts,
        sparkle,
        meal_complete
    }

    /**
     * Client-side sound style choices, defaulting to calm.
     */
    public enum DesiredFoodSoundStyle {
        calm,
        soft_ui,
        breeze
    }

    /**
     * Holds every gameplay entry. The constructor defines them section by section on the builder
     * it receives, and each field keeps the handle returned by its define call. The fields are
     * declared in loose topical groups, but the layout of the TOML follows the order of the
     * constructor's push, define and pop calls, not the order of these declarations.
     */
    public static final class Server {
        /**
         * Master switch, defined alone in the general section under the key enabled. Several later
         * sections reuse that key, but their full paths differ, so they never collide.
         */
        public final ModConfigSpec.BooleanValue enabled;

        /**
         * Core drain settings, defined together in the hunger section along with beginnerGraceDays
         * and beginnerPassiveHungerMultiplier, which are declared further down.
         */
        public final ModConfigSpec.EnumValue<HungerDrainMode> hungerDrainMode;
        public final ModConfigSpec.BooleanValue removeVanillaSaturation;
        public final ModConfigSpec.DoubleValue passiveFoodLossPerDay;
        public final ModConfigSpec.DoubleValue passiveExhaustionMultiplier;
        public final ModConfigSpec.DoubleValue actionExhaustionMultiplier;
        public final ModConfigSpec.DoubleValue naturalRegenExhaustionPerHeal;
        public final ModConfigSpec.BooleanValue cravingsAffectActionExhaustion;

        /**
         * Elytra drain factors, defined in the elytra section. Both multipliers accept 0 to 20.
         */
        public final ModConfigSpec.DoubleValue elytraMultiplier;
        public final ModConfigSpec.DoubleValue elytraFireworkMultiplier;
        public final ModConfigSpec.BooleanValue cravingsAffectElytra;

        /**
         * Boat and swimming slowdown entries, all defined in the transport section. The two
         * minimum-speed values have a floor of 0.10 rather than 0, so the stored value can never
         * fall below a tenth.
         */
        public final ModConfigSpec.BooleanValue enableBoatRowingSlowdown;
        public final ModConfigSpec.DoubleValue boatMinSpeedAtZeroHunger;
        public final ModConfigSpec.BooleanValue enableSwimmingSlowdown;
        public final ModConfigSpec.DoubleValue swimmingMinSpeedAtZeroHunger;
        public final ModConfigSpec.BooleanValue boatSlowdownAffectsAcceleration;
        public final ModConfigSpec.BooleanValue boatSlowdownAffectsMaxSpeed;
        public final ModConfigSpec.BooleanValue boatSlowdownOnIce;

        /**
         * Craving entries. Most are defined in the cravings section, with defaultCategoryId, the
         * nether fields and the category multipliers declared later in this class but defined in
         * that same section.
         */
        public final ModConfigSpec.IntValue cravingFoodCount;
        public final ModConfigSpec.BooleanValue randomDailyCravingCountEnabled;
        public final ModConfigSpec.IntValue randomDailyCravingCountMin;
        public final ModConfigSpec.IntValue randomDailyCravingCountMax;
        public final ModConfigSpec.EnumValue<CravingMode> cravingMode;
        public final ModConfigSpec.EnumValue<CravingRefreshMode> cravingRefreshMode;
        public final ModConfigSpec.DoubleValue cravingOneDoneMultiplierForTwo;
        public final ModConfigSpec.DoubleValue cravingOneDoneMultiplierForThree;
        public final ModConfigSpec.DoubleValue cravingTwoDoneMultiplierForThree;
        public final ModConfigSpec.IntValue recentCravingHistoryDays;
        public final ModConfigSpec.EnumValue<FoodPoolMode> foodPoolMode;
        public final ModConfigSpec.IntValue minDiscoveredFoodsForCravings;
        public final ModConfigSpec.BooleanValue ingredientCravingUnlocksEnabled;
        public final ModConfigSpec.BooleanValue directFoodDiscoveryUnlocksEnabled;
        public final ModConfigSpec.BooleanValue mobDropIngredientUnlocksEnabled;
        public final ModConfigSpec.BooleanValue itemCravingUnlocksEnabled;
        /**
         * Fields typed List<? extends String> come from defineListAllowEmpty. An empty list is
         * therefore a legal value, and each element only has to pass the element check given with
         * it.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> itemCravingUnlockRules;
        public final ModConfigSpec.IntValue cravingUnlockScanIntervalTicks;
        public final ModConfigSpec.IntValue questUnlockRescanIntervalTicks;
        public final ModConfigSpec.IntValue cravingRecipeCacheRefreshTicks;
        public final ModConfigSpec.BooleanValue advancementCravingUnlocksEnabled;
        public final ModConfigSpec.ConfigValue<List<? extends String>> advancementCravingUnlockRules;
        public final ModConfigSpec.BooleanValue ftbQuestCravingUnlocksEnabled;
        public final ModConfigSpec.ConfigValue<List<? extends String>> ftbQuestCravingUnlockRules;
        public final ModConfigSpec.BooleanValue requireCookedCravingFood;
        public final ModConfigSpec.BooleanValue excludeNegativeEffectCravingFoods;
        public final ModConfigSpec.EnumValue<CravingDifficultyProfile> cravingDifficultyProfile;
        /**
         * configuredFoodPool, the whitelist and the blacklist are all defined in the cravings
         * section. The pool defaults to three vanilla foods and the other two default to empty.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> configuredFoodPool;
        public final ModConfigSpec.ConfigValue<List<? extends String>> foodPoolWhitelist;
        public final ModConfigSpec.ConfigValue<List<? extends String>> foodPoolBlacklist;
        /**
         * Defined in the food_detection section together with manualFoodItemsCanBeEaten and
         * foodNutritionOverrides.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> foodDetectionTags;
        public final ModConfigSpec.ConfigValue<List<? extends String>> forcedFoodItems;
        public final ModConfigSpec.BooleanValue manualFoodItemsCanBeEaten;
        public final ModConfigSpec.ConfigValue<List<? extends String>> foodNutritionOverrides;
        /**
         * Fractional hunger entries, defined in the fractional_hunger section. The plantable
         * entries share that section with the master toggle.
         */
        public final ModConfigSpec.BooleanValue enableFractionalHunger;
        public final ModConfigSpec.BooleanValue plantableFoodUsesFractionalNutrition;
        public final ModConfigSpec.DoubleValue plantableFoodFullStackHungerValue;
        public final ModConfigSpec.IntValue plantableFoodStackSizeBasis;
        public final ModConfigSpec.DoubleValue plantableFoodMinimumHungerRestore;
        public final ModConfigSpec.ConfigValue<List<? extends String>> plantableFoodOverrides;

        /**
         * These two live in a separate food_detection_nbt table rather than in food_detection,
         * even though both sections use the same translation label.
         */
        public final ModConfigSpec.BooleanValue nbtSensitiveFoodEnabled;
        public final ModConfigSpec.ConfigValue<List<? extends String>> nbtSensitiveFoodRules;

        /**
         * Master toggle and rule strings for the dimension_rules section. The rules list is
         * free-form text, and the spec checks only that each entry is a String.
         */
        public final ModConfigSpec.BooleanValue dimensionRulesEnabled;
        public final ModConfigSpec.ConfigValue<List<? extends String>> dimensionRuleEntries;

        /**
         * Damage-to-hunger entries. In the TOML their keys drop the damageHunger prefix, for
         * example exhaustionPerDamage, because the damage_hunger table already scopes them.
         */
        public final ModConfigSpec.BooleanValue damageHungerEnabled;
        public final ModConfigSpec.DoubleValue damageHungerExhaustionPerDamage;
        public final ModConfigSpec.DoubleValue damageHungerMaxExhaustionPerHit;
        public final ModConfigSpec.DoubleValue damageHungerMinDamage;
        public final ModConfigSpec.ConfigValue<List<? extends String>> damageHungerDamageTypeMultipliers;
        /**
         * Declared here but defined in the hunger section. Grace days accept 0 to 1000 and the
         * multiplier accepts 0 to 10.
         */
        public final ModConfigSpec.IntValue beginnerGraceDays;
        public final ModConfigSpec.DoubleValue beginnerPassiveHungerMultiplier;
        /**
         * Regeneration entries. The post-eating group uses five nutrition brackets, 1-2, 3-4, 5-6,
         * 7-10 and 11+, each with its own bonus, duration, heal interval and heal amount, all
         * inside the post_eating_regeneration table nested under regeneration.
         */
        public final ModConfigSpec.DoubleValue minRegenMultiplierAtZeroHunger;
        public final ModConfigSpec.DoubleValue maxRegenMultiplierAtFullHunger;
        public final ModConfigSpec.BooleanValue disableNaturalRegenAtZeroHunger;
        public final ModConfigSpec.BooleanValue postEatingRegenBoostEnabled;
        public final ModConfigSpec.DoubleValue postEatingRegenBonus1To2;
        public final ModConfigSpec.DoubleValue postEatingRegenBonus3To4;
        public final ModConfigSpec.DoubleValue postEatingRegenBonus5To6;
        public final ModConfigSpec.DoubleValue postEatingRegenBonus7To10;
        public final ModConfigSpec.DoubleValue postEatingRegenBonus11Plus;
        public final ModConfigSpec.IntValue postEatingRegenDuration1To2Seconds;
        public final ModConfigSpec.IntValue postEatingRegenDuration3To4Seconds;
        public final ModConfigSpec.IntValue postEatingRegenDuration5To6Seconds;
        public final ModConfigSpec.IntValue postEatingRegenDuration7To10Seconds;
        public final ModConfigSpec.IntValue postEatingRegenDuration11PlusSeconds;
        public final ModConfigSpec.DoubleValue postEatingRegenMaxBonus;
        public final ModConfigSpec.DoubleValue postEatingHealingSpeedMultiplier;
        public final ModConfigSpec.DoubleValue postEatingHealingAmountMultiplier;
        public final ModConfigSpec.BooleanValue postEatingInstantHealing;
        public final ModConfigSpec.BooleanValue postEatingRecentDamagePenaltyEnabled;
        public final ModConfigSpec.DoubleValue postEatingRecentDamageWindowSeconds;
        public final ModConfigSpec.DoubleValue postEatingRecentDamageHealingMultiplier;
        public final ModConfigSpec.IntValue postEatingHealInterval1To2Ticks;
        public final ModConfigSpec.IntValue postEatingHealInterval3To4Ticks;
        public final ModConfigSpec.IntValue postEatingHealInterval5To6Ticks;
        public final ModConfigSpec.IntValue postEatingHealInterval7To10Ticks;
        public final ModConfigSpec.IntValue postEatingHealInterval11PlusTicks;
        public final ModConfigSpec.DoubleValue postEatingHealHearts1To2;
        public final ModConfigSpec.DoubleValue postEatingHealHearts3To4;
        public final ModConfigSpec.DoubleValue postEatingHealHearts5To6;
        public final ModConfigSpec.DoubleValue postEatingHealHearts7To10;
        public final ModConfigSpec.DoubleValue postEatingHealHearts11Plus;

        /**
         * Sleep entries from the sleep section. The debt counters are integers, while the
         * per-point hunger percentage is a double from 0 to 100.
         */
        public final ModConfigSpec.IntValue minHungerAfterGoodSleep;
        public final ModConfigSpec.BooleanValue enableSleepDebt;
        public final ModConfigSpec.DoubleValue sleepDebtPassiveHungerPercentPerPoint;
        public final ModConfigSpec.IntValue sleepDebtIncreasePerMissedNight;
        public final ModConfigSpec.IntValue sleepDebtMaxPoints;
        public final ModConfigSpec.BooleanValue sleepDebtResetOnSleep;
        public final ModConfigSpec.IntValue sleepDebtReductionPerSleep;
        /**
         * Category and nether-forcing entries from the cravings section. The two ids are plain
         * strings, with no check that they name an existing category.
         */
        public final ModConfigSpec.ConfigValue<String> defaultCategoryId;
        public final ModConfigSpec.BooleanValue netherForceCategory;
        public final ModConfigSpec.ConfigValue<String> netherForcedCategoryId;
        public final ModConfigSpec.BooleanValue netherForceFoodFromCategory;

        /**
         * Category-related multipliers and regeneration bonuses, all defined in the cravings
         * section. Each multiplier is limited to 0 to 1.
         */
        public final ModConfigSpec.DoubleValue categoryOnlyPassiveMultiplier;
        public final ModConfigSpec.DoubleValue categoryBonusMultiplierWithThreeFoodsLeft;
        public final ModConfigSpec.DoubleValue categoryBonusMultiplierWithTwoFoodsLeft;
        public final ModConfigSpec.DoubleValue categoryBonusMultiplierWithOneFoodLeft;
        public final ModConfigSpec.BooleanValue allowEatingDesiredFoodWhenFull;
        public final ModConfigSpec.BooleanValue allowEatingDesiredCategoryWhenFull;
        public final ModConfigSpec.DoubleValue desiredRegenBonusForOneFood;
        public final ModConfigSpec.DoubleValue desiredRegenBonusForTwoFoods;
        public final ModConfigSpec.DoubleValue desiredRegenBonusForThreeFoods;
        public final ModConfigSpec.DoubleValue categoryRegenBonus;
        public final ModConfigSpec.DoubleValue strongCategoryRegenBonus;

        /**
         * Streak entries from the craving_streak section. Inside that table their keys are
         * shortened, for example requiredConsecutiveDays and rewardFreezeDays.
         */
        public final ModConfigSpec.BooleanValue desiredFoodStreakEnabled;
        public final ModConfigSpec.IntValue desiredFoodStreakRequiredDays;
        public final ModConfigSpec.IntValue desiredFoodStreakRewardFreezeDays;
        public final ModConfigSpec.BooleanValue categoryCountsForStreak;
        public final ModConfigSpec.BooleanValue streakFreezeAffectsPassiveHunger;
        public final ModConfigSpec.BooleanValue streakFreezeAffectsElytra;
        public final ModConfigSpec.BooleanValue streakCustomRewardsEnabled;
        public final ModConfigSpec.ConfigValue<List<? extends String>> streakAttributeBonuses;
        public final ModConfigSpec.ConfigValue<List<? extends String>> streakPotionEffects;

        /**
         * The sleep percentages belong to the sleep section, while everything from
         * enableFoodStackLimits onward belongs to the food_stack_limits and food_eat_time
         * sections.
         */
        public final ModConfigSpec.DoubleValue baseSleepHungerLossPercent;
        public final ModConfigSpec.DoubleValue desiredFoodSleepHungerLossPercent;
        public final ModConfigSpec.DoubleValue categorySleepHungerLossPercent;
        public final ModConfigSpec.BooleanValue enableFoodStackLimits;
        public final ModConfigSpec.IntValue nutritionStack1To2;
        public final ModConfigSpec.IntValue nutritionStack3To4;
        public final ModConfigSpec.IntValue nutritionStack5To6;
        public final ModConfigSpec.IntValue nutritionStack7To10;
        public final ModConfigSpec.IntValue nutritionStack11To14;
        public final ModConfigSpec.IntValue nutritionStack15Plus;
        /**
         * The two multi-category rule entries are plain strings, defaulting to lowest and slowest.
         * The spec accepts any text for them.
         */
        public final ModConfigSpec.ConfigValue<String> multiCategoryStackRule;
        public final ModConfigSpec.IntValue defaultUncategorizedFoodStackSize;
        public final ModConfigSpec.ConfigValue<List<? extends String>> foodStackSizeOverrides;
        public final ModConfigSpec.BooleanValue enableFoodEatTimeMultipliers;
        public final ModConfigSpec.DoubleValue defaultCategoryEatTimeMultiplier;
        public final ModConfigSpec.DoubleValue defaultUncategorizedEatTimeMultiplier;
        public final ModConfigSpec.ConfigValue<String> multiCategoryEatTimeRule;
        public final ModConfigSpec.ConfigValue<List<? extends String>> foodEatTimeOverrides;
        /**
         * Progression entries, defined together in the progression section.
         */
        public final ModConfigSpec.DoubleValue postDragonPassiveHungerMultiplier;
        public final ModConfigSpec.DoubleValue endBeforeProgressPassiveHungerMultiplier;
        public final ModConfigSpec.EnumValue<ProgressionUnlockMode> progressionUnlockMode;
        public final ModConfigSpec.ConfigValue<String> progressionAdvancementId;
        public final ModConfigSpec.ConfigValue<List<? extends String>> progressionEntityIds;
        public final ModConfigSpec.BooleanValue announceProgressionUnlock;
        public final ModConfigSpec.ConfigValue<String> progressionUnlockMessage;

        /**
         * Compatibility and effect-rework entries. The first three and the drain multiplier list
         * sit in the compat section, and the rest are spread across hunger_effect_rework and
         * nausea_effect_rework.
         */
        public final ModConfigSpec.BooleanValue removeFarmersDelightNourishmentEffect;
        public final ModConfigSpec.BooleanValue compatDebugMode;
        public final ModConfigSpec.BooleanValue enableGenericHungerEffectCompatibility;
        public final ModConfigSpec.ConfigValue<List<? extends String>> hungerDrainEffectMultipliers;
        public final ModConfigSpec.BooleanValue hungerEffectReworkEnabled;
        public final ModConfigSpec.BooleanValue hungerPotionBrewingEnabled;
        public final ModConfigSpec.BooleanValue nauseaPotionBrewingEnabled;
        public final ModConfigSpec.BooleanValue hungerPotionWitchThrowsEnabled;
        public final ModConfigSpec.BooleanValue nauseaPotionWitchThrowsEnabled;
        /**
         * Per-level hunger effect tuning. The passive multipliers have a minimum of 1.0, while the
         * food effectiveness and freeze drain values are limited to 0 to 1.
         */
        public final ModConfigSpec.DoubleValue hungerLevel1PassiveMultiplier;
        public final ModConfigSpec.DoubleValue hungerLevel2PassiveMultiplier;
        public final ModConfigSpec.DoubleValue hungerLevel1FoodEffectiveness;
        public final ModConfigSpec.DoubleValue hungerLevel2FoodEffectiveness;
        public final ModConfigSpec.DoubleValue hungerLevel1FreezeDrainMultiplier;
        public final ModConfigSpec.DoubleValue hungerLevel2FreezeDrainMultiplier;
        public final ModConfigSpec.BooleanValue nauseaEffectReworkEnabled;
        public final ModConfigSpec.BooleanValue nauseaBlocksEating;

        /**
         * Starvation entries, all defined in the starvation section. Several keys there are
         * shorter than these field names, for example level2DaysAtZeroHunger and
         * hungerLevel1Amplifier.
         */
        public final ModConfigSpec.BooleanValue enableStarvation;
        public final ModConfigSpec.EnumValue<StarvationClearMode> starvationClearMode;
        public final ModConfigSpec.DoubleValue daysAtZeroHungerBeforeStarvation;
        public final ModConfigSpec.DoubleValue starvationLevel2DaysAtZeroHunger;
        public final ModConfigSpec.DoubleValue starvationLevel3DaysAtZeroHunger;
        public final ModConfigSpec.DoubleValue starvationFoodRestoreReductionLevel1;
        public final ModConfigSpec.DoubleValue starvationFoodRestoreReductionLevel2;
        public final ModConfigSpec.DoubleValue starvationFoodRestoreReductionLevel3;
        public final ModConfigSpec.DoubleValue maxStarvationEatingSpeedBonus;
        public final ModConfigSpec.BooleanValue useVanillaHungerForStarvationRecovery;
        public final ModConfigSpec.BooleanValue starvationHungerScalesWithLevel;
        public final ModConfigSpec.IntValue starvationHungerLevel1Amplifier;
        public final ModConfigSpec.IntValue starvationHungerLevel2Amplifier;
        public final ModConfigSpec.IntValue starvationHungerLevel3Amplifier;
        public final ModConfigSpec.DoubleValue halfHungerThreshold;
        public final ModConfigSpec.BooleanValue removeStarvationHungerAboveHalf;
        public final ModConfigSpec.BooleanValue doNotReapplyStarvationHungerWhileStarving;
        public final ModConfigSpec.BooleanValue removeStarvationAtFullHunger;
        public final ModConfigSpec.BooleanValue cravingFoodWeakensStarvationHunger;
        public final ModConfigSpec.BooleanValue fullCravingsQuotaClearsStarvation;
        public final ModConfigSpec.BooleanValue cravingCategoryWeakensStarvationHunger;
        public final ModConfigSpec.BooleanValue starvationDamageAtLevel3;
        public final ModConfigSpec.IntValue starvationDamageIntervalSeconds;
        public final ModConfigSpec.DoubleValue starvationDamageMinimumHP;
        public final ModConfigSpec.BooleanValue clearStarvationOnDeath;
        public final ModConfigSpec.IntValue respawnFoodAfterStarvationDeath;

        /**
         * Death-related entries from the death_hunger section. The two starvation-death entries
         * above are defined separately, in the starvation section.
         */
        public final ModConfigSpec.BooleanValue deathHungerEnabled;
        public final ModConfigSpec.IntValue respawnFoodLevel;
        public final ModConfigSpec.BooleanValue resetDesiredFoodStreakOnDeath;
        public final ModConfigSpec.BooleanValue cancelStreakBonusOnDeath;

        /**
         * Full-hunger healing entries, with the same five nutrition brackets for heal amount and
         * eating time. The table is full_hunger_healing, and its keys drop the fullHungerHealing
         * prefix.
         */
        public final ModConfigSpec.BooleanValue fullHungerHealingEnabled;
        public final ModConfigSpec.BooleanValue fullHungerHealingOnlyDesiredFoodByDefault;
        public final ModConfigSpec.BooleanValue fullHungerHealingAllowAllFoodWhenFull;
        public final ModConfigSpec.BooleanValue fullHungerHealingInstant;
        public final ModConfigSpec.BooleanValue fullHungerHealingRecentDamagePenaltyEnabled;
        public final ModConfigSpec.DoubleValue fullHungerHealingRecentDamageWindowSeconds;
        public final ModConfigSpec.DoubleValue fullHungerHealingRecentDamageMultiplier;
        public final ModConfigSpec.IntValue fullHungerHealingDurationSeconds;
        public final ModConfigSpec.DoubleValue fullHungerHealingHearts1To2;
        public final ModConfigSpec.DoubleValue fullHungerHealingHearts3To4;
        public final ModConfigSpec.DoubleValue fullHungerHealingHearts5To6;
        public final ModConfigSpec.DoubleValue fullHungerHealingHearts7To10;
        public final ModConfigSpec.DoubleValue fullHungerHealingHearts11Plus;
        public final ModConfigSpec.DoubleValue fullHungerHealingEatTime1To2;
        public final ModConfigSpec.DoubleValue fullHungerHealingEatTime3To4;
        public final ModConfigSpec.DoubleValue fullHungerHealingEatTime5To6;
        public final ModConfigSpec.DoubleValue fullHungerHealingEatTime7To10;
        public final ModConfigSpec.DoubleValue fullHungerHealingEatTime11Plus;

        /**
         * Defines every server entry in TOML order. Each section follows one pattern:
         * translation() names the label for the next push, push() opens a table, each define uses
         * the translation() set just before it, and pop() closes the table. A push without its
         * matching pop would nest every later section inside it, so the pairs must stay balanced
         * when entries are moved or added.
         */
        Server(ModConfigSpec.Builder b) {
            // The translation key set before push becomes the section's label. The next
            // translation() call then applies to the first entry inside it.
            b.translation("spice_of_life_berry.config.category.general").push("general");
            // Default true. Because this sits under general, its full path is general.enabled,
            // distinct from the enabled keys of the other sections.
            this.enabled = b
                    .translation("spice_of_life_berry.config.option.enabled")
                    .define("enabled", true);
            b.pop();

            // Opens food_detection. The same translation key is reused later for the
            // food_detection_nbt table.
            b.translation("spice_of_life_berry.config.category.food_detection").push("food_detection");
            // Defaults to six tag ids covering both the c and forge namespaces and both singular
            // and plural forms, plus two subtags of c:foods. Any String passes the element check,
            // so a mistyped tag is still accepted.
            this.foodDetectionTags = b
                    .translation("spice_of_life_berry.config.option.food_detection_tags")
                    .defineListAllowEmpty("foodDetectionTags", List.of(
                            "c:foods",
                            "c:food",
                            "forge:foods",
                            "forge:food",
                            "c:foods/soup",
                            "c:foods/drink"
                    ), o -> o instanceof String);
            // Empty by default. Entries are item ids given as plain strings, and the only check is
            // the String type.
            this.forcedFoodItems = b
                    .translation("spice_of_life_berry.config.option.forced_food_items")
                    .defineListAllowEmpty("forcedFoodItems", List.of(), o -> o instanceof String);
            // Default true. It sits next to forcedFoodItems, but the spec stores the two
            // independently.
            this.manualFoodItemsCanBeEaten = b
                    .translation("spice_of_life_berry.config.option.manual_food_items_can_be_eaten")
                    .define("manualFoodItemsCanBeEaten", true);
            // Empty by default, and unlike the stack-size and eat-time override lists it does not
            // require an '=' in each element. A malformed entry therefore passes the spec.
            this.foodNutritionOverrides = b
                    .translation("spice_of_life_berry.config.option.food_nutrition_overrides")
                    .defineListAllowEmpty("foodNutritionOverrides", List.of(), o -> o instanceof String);
            b.pop();

            // Opens the fractional_hunger table, which holds the master toggle and the
            // plantable-food tuning.
            b.translation("spice_of_life_berry.config.category.fractional_hunger").push("fractional_hunger");
            this.enableFractionalHunger = b
                    .translation("spice_of_life_berry.config.option.enable_fractional_hunger")
                    .define("enableFractionalHunger", true);
            // Default true. It is a separate switch from enableFractionalHunger, so the file can
            // hold any mix of the two.
            this.plantableFoodUsesFractionalNutrition = b
                    .translation("spice_of_life_berry.config.option.plantable_food_uses_fractional_nutrition")
                    .define("plantableFoodUsesFractionalNutrition", true);
            // The default of 20.0 sits at the top of its 0 to 20 range, so this value can be
            // lowered but never raised above the default.
            this.plantableFoodFullStackHungerValue = b
                    .translation("spice_of_life_berry.config.option.plantable_food_full_stack_hunger_value")
                    .defineInRange("plantableFoodFullStackHungerValue", 20.0D, 0.0D, 20.0D);
            // Accepts 1 to 64 and defaults to 64, its maximum. The lower bound of 1 keeps the
            // stored basis from ever being zero.
            this.plantableFoodStackSizeBasis = b
                    .translation("spice_of_life_berry.config.option.plantable_food_stack_size_basis")
                    .defineInRange("plantableFoodStackSizeBasis", 64, 1, 64);
            // Defaults to 0.0, the bottom of its range, which leaves the floor at zero until
            // someone raises it.
            this.plantableFoodMinimumHungerRestore = b
                    .translation("spice_of_life_berry.config.option.plantable_food_minimum_hunger_restore")
                    .defineInRange("plantableFoodMinimumHungerRestore", 0.0D, 0.0D, 20.0D);
            // Defaults to four vanilla crop or berry item ids. The element check accepts any
            // String, so ids from other namespaces can be added.
            this.plantableFoodOverrides = b
                    .translation("spice_of_life_berry.config.option.plantable_food_overrides")
                    .defineListAllowEmpty("plantableFoodOverrides", List.of(
                            "minecraft:potato",
                            "minecraft:carrot",
                            "minecraft:sweet_berries",
                            "minecraft:glow_berries"
                    ), o -> o instanceof String);
            b.pop();

            // Reuses the food_detection translation key but pushes a different path, so a config
            // screen shows the same label for two separate tables.
            b.translation("spice_of_life_berry.config.category.food_detection").push("food_detection_nbt");
            this.nbtSensitiveFoodEnabled = b
                    .translation("spice_of_life_berry.config.option.nbt_sensitive_food_enabled")
                    .define("nbtSensitiveFoodEnabled", true);
            // The single default entry shows the item-id=mode form. The element check accepts any
            // String and does not require the '=' separator.
            this.nbtSensitiveFoodRules = b
                    .translation("spice_of_life_berry.config.option.nbt_sensitive_food_rules")
                    .defineListAllowEmpty("nbtSensitiveFoodRules", List.of(
                            "minecraft:suspicious_stew=ignore_nbt"
                    ), o -> o instanceof String);
            b.pop();

            // Opens the hunger section. beginnerGraceDays and beginnerPassiveHungerMultiplier are
            // defined here too, after the drain settings.
            b.translation("spice_of_life_berry.config.category.hunger").push("hunger");
            // Defaults to exhaustion_based. An unknown name in the file fails validation for this
            // entry.
            this.hungerDrainMode = b
                    .translation("spice_of_life_berry.config.option.hunger_drain_mode")
                    .defineEnum("hungerDrainMode", HungerDrainMode.exhaustion_based);
            this.removeVanillaSaturation = b
                    .comment("Disables vanilla saturation in every hunger-drain mode. The legacy key name is retained for config compatibility.")
                    .translation("spice_of_life_berry.config.option.remove_vanilla_saturation")
                    .define("removeVanillaSaturationOutsideExhaustionMode", true);
            // Defaults to 17.0 on a range of 0 to 20. The range stops at 20.0, the same upper
            // bound used by other hunger-valued entries here.
            this.passiveFoodLossPerDay = b
                    .translation("spice_of_life_berry.config.option.passive_food_loss_per_day")
                    .defineInRange("passiveFoodLossPerDay", 17.0D, 0.0D, 20.0D);
            // Accepts 0 to 10 and defaults to 1.0, the value that leaves anything multiplied by it
            // unchanged.
            this.passiveExhaustionMultiplier = b
                    .translation("spice_of_life_berry.config.option.passive_exhaustion_multiplier")
                    .defineInRange("passiveExhaustionMultiplier", 1.0D, 0.0D, 10.0D);
            // Same range and default as the passive multiplier, but a separate entry, so the two
            // can be tuned apart.
            this.actionExhaustionMultiplier = b
                    .translation("spice_of_life_berry.config.option.action_exhaustion_multiplier")
                    .defineInRange("actionExhaustionMultiplier", 1.0D, 0.0D, 10.0D);
            // Defaults to 6.0 with an upper bound of 40, wider than most hunger values in this
            // section.
            this.naturalRegenExhaustionPerHeal = b
                    .translation("spice_of_life_berry.config.option.natural_regen_exhaustion_per_heal")
                    .defineInRange("naturalRegenExhaustionPerHeal", 6.0D, 0.0D, 40.0D);
            // Default true. cravingsAffectElytra in the elytra section is a separate flag and
            // defaults to false.
            this.cravingsAffectActionExhaustion = b
                    .translation("spice_of_life_berry.config.option.cravings_affect_action_exhaustion")
                    .define("cravingsAffectActionExhaustion", true);
            // An integer from 0 to 1000, defaulting to 5.
            this.beginnerGraceDays = b
                    .translation("spice_of_life_berry.config.option.beginner_grace_days")
                    .defineInRange("beginnerGraceDays", 5, 0, 1000);
            // Defaults to 0.50 on a range of 0 to 10, so values above 1.0 are also accepted.
            this.beginnerPassiveHungerMultiplier = b
                    .translation("spice_of_life_berry.config.option.beginner_passive_hunger_multiplier")
                    .defineInRange("beginnerPassiveHungerMultiplier", 0.50D, 0.0D, 10.0D);
            b.pop();

            // Opens damage_hunger. Its keys are short names such as enabled and minDamage, scoped
            // by this table.
            b.translation("spice_of_life_berry.config.category.damage_hunger").push("damage_hunger");
            this.damageHungerEnabled = b
                    .translation("spice_of_life_berry.config.option.damage_hunger_enabled")
                    .define("enabled", true);
            // Defaults to 0.1 per point. The per-hit cap below defaults to 4.0, which is forty
            // times that rate.
            this.damageHungerExhaustionPerDamage = b
                    .translation("spice_of_life_berry.config.option.damage_hunger_exhaustion_per_damage")
                    .defineInRange("exhaustionPerDamage", 0.1D, 0.0D, 20.0D);
            // Upper bound 80, twice the 40 allowed for naturalRegenExhaustionPerHeal.
            this.damageHungerMaxExhaustionPerHit = b
                    .translation("spice_of_life_berry.config.option.damage_hunger_max_exhaustion_per_hit")
                    .defineInRange("maxExhaustionPerHit", 4.0D, 0.0D, 80.0D);
            // Defaults to 0.1 with a range up to 100.
            this.damageHungerMinDamage = b
                    .translation("spice_of_life_berry.config.option.damage_hunger_min_damage")
                    .defineInRange("minDamage", 0.1D, 0.0D, 100.0D);
            // Each default entry is a damage type id, '=', then a number. Three defaults use 1.0
            // and out_of_world uses 0.0. The element check does not require the '=', so a bare id
            // is still accepted.
            this.damageHungerDamageTypeMultipliers = b
                    .translation("spice_of_life_berry.config.option.damage_hunger_damage_type_multipliers")
                    .defineListAllowEmpty("damageTypeMultipliers", List.of(
                            "minecraft:fall=1.0",
                            "minecraft:in_fire=1.0",
                            "minecraft:magic=1.0",
                            "minecraft:out_of_world=0.0"
                    ), o -> o instanceof String);
            b.pop();

            // Opens the elytra section, which holds two multipliers and one boolean.
            b.translation("spice_of_life_berry.config.category.elytra").push("elytra");
            this.elytraMultiplier = b
                    .translation("spice_of_life_berry.config.option.elytra_multiplier")
                    .defineInRange("elytraMultiplier", 2.0D, 0.0D, 20.0D);
            // Defaults to 2.5, above elytraMultiplier's 2.0. Both accept 0 to 20.
            this.elytraFireworkMultiplier = b
                    .translation("spice_of_life_berry.config.option.elytra_firework_multiplier")
                    .defineInRange("elytraFireworkMultiplier", 2.5D, 0.0D, 20.0D);
            // Defaults to false, unlike cravingsAffectActionExhaustion in the hunger section,
            // which defaults to true.
            this.cravingsAffectElytra = b
                    .translation("spice_of_life_berry.config.option.cravings_affect_elytra")
                    .define("cravingsAffectElytra", false);
            b.pop();

            // Opens transport. The boat flags come in three parts: acceleration, maximum speed and
            // ice, each a separate boolean.
            b.translation("spice_of_life_berry.config.category.transport").push("transport");
            this.enableBoatRowingSlowdown = b
                    .translation("spice_of_life_berry.config.option.enable_boat_rowing_slowdown")
                    .define("enableBoatRowingSlowdown", true);
            // Defaults to 0.70 and can go no lower than 0.10 and no higher than 1.0.
            this.boatMinSpeedAtZeroHunger = b
                    .translation("spice_of_life_berry.config.option.boat_min_speed_at_zero_hunger")
                    .defineInRange("boatMinSpeedAtZeroHunger", 0.70D, 0.10D, 1.0D);
            this.enableSwimmingSlowdown = b
                    .translation("spice_of_life_berry.config.option.enable_swimming_slowdown")
                    .define("enableSwimmingSlowdown", true);
            // Defaults to 0.55 with the same 0.10 to 1.0 range as the boat value.
            this.swimmingMinSpeedAtZeroHunger = b
                    .translation("spice_of_life_berry.config.option.swimming_min_speed_at_zero_hunger")
                    .defineInRange("swimmingMinSpeedAtZeroHunger", 0.55D, 0.10D, 1.0D);
            this.boatSlowdownAffectsAcceleration = b
                    .translation("spice_of_life_berry.config.option.boat_slowdown_affects_acceleration")
                    .define("boatSlowdownAffectsAcceleration", true);
            this.boatSlowdownAffectsMaxSpeed = b
                    .translation("spice_of_life_berry.config.option.boat_slowdown_affects_max_speed")
                    .define("boatSlowdownAffectsMaxSpeed", true);
            // The only boolean in this section that defaults to false.
            this.boatSlowdownOnIce = b
                    .translation("spice_of_life_berry.config.option.boat_slowdown_on_ice")
                    .define("boatSlowdownOnIce", false);
            b.pop();

            // Opens regeneration. A nested post_eating_regeneration table follows the three base
            // entries, which is why two pops close this part.
            b.translation("spice_of_life_berry.config.category.regeneration").push("regeneration");
            // Both this value and the maximum below are ranged on their own, 0 to 1 and 0 to 5.
            // The spec never compares them, so a file can hold a minimum above the maximum.
            this.minRegenMultiplierAtZeroHunger = b
                    .translation("spice_of_life_berry.config.option.min_regen_multiplier_at_zero_hunger")
                    .defineInRange("minRegenMultiplierAtZeroHunger", 0.05D, 0.0D, 1.0D);
            this.maxRegenMultiplierAtFullHunger = b
                    .translation("spice_of_life_berry.config.option.max_regen_multiplier_at_full_hunger")
                    .defineInRange("maxRegenMultiplierAtFullHunger", 1.0D, 0.0D, 5.0D);
            // Default true. It is a separate flag, not derived from the minimum multiplier above.
            this.disableNaturalRegenAtZeroHunger = b
                    .translation("spice_of_life_berry.config.option.disable_natural_regen_at_zero_hunger")
                    .define("disableNaturalRegenAtZeroHunger", true);
            // A second push while regeneration is still open nests this table, giving the full
            // path regeneration.post_eating_regeneration.
            b.translation("spice_of_life_berry.config.category.post_eating_regeneration").push("post_eating_regeneration");
            // The key is just enabled, scoped by the nested table, while the field name carries
            // the full meaning.
            this.postEatingRegenBoostEnabled = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_boost_enabled")
                    .define("enabled", true);
            // The five bracket bonuses default to 0.10, 0.20, 0.30, 0.40 and 0.50, one step of
            // 0.10 per bracket. Each is ranged 0 to 10, and nothing enforces the rising order.
            this.postEatingRegenBonus1To2 = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_bonus_1_to_2")
                    .defineInRange("bonusNutrition1To2", 0.10D, 0.0D, 10.0D);
            this.postEatingRegenBonus3To4 = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_bonus_3_to_4")
                    .defineInRange("bonusNutrition3To4", 0.20D, 0.0D, 10.0D);
            this.postEatingRegenBonus5To6 = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_bonus_5_to_6")
                    .defineInRange("bonusNutrition5To6", 0.30D, 0.0D, 10.0D);
            this.postEatingRegenBonus7To10 = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_bonus_7_to_10")
                    .defineInRange("bonusNutrition7To10", 0.40D, 0.0D, 10.0D);
            this.postEatingRegenBonus11Plus = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_bonus_11_plus")
                    .defineInRange("bonusNutrition11Plus", 0.50D, 0.0D, 10.0D);
            // The durations default to 20, 30, 40, 50 and 60 seconds, rising by 10 per bracket.
            // Each accepts up to 3600 seconds, which is one hour.
            this.postEatingRegenDuration1To2Seconds = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_duration_1_to_2")
                    .defineInRange("durationNutrition1To2Seconds", 20, 0, 3600);
            this.postEatingRegenDuration3To4Seconds = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_duration_3_to_4")
                    .defineInRange("durationNutrition3To4Seconds", 30, 0, 3600);
            this.postEatingRegenDuration5To6Seconds = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_duration_5_to_6")
                    .defineInRange("durationNutrition5To6Seconds", 40, 0, 3600);
            this.postEatingRegenDuration7To10Seconds = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_duration_7_to_10")
                    .defineInRange("durationNutrition7To10Seconds", 50, 0, 3600);
            this.postEatingRegenDuration11PlusSeconds = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_duration_11_plus")
                    .defineInRange("durationNutrition11PlusSeconds", 60, 0, 3600);
            // Stored under the key maxTotalBonus. Its default of 1.0 is twice the largest single
            // bracket bonus of 0.50.
            this.postEatingRegenMaxBonus = b
                    .translation("spice_of_life_berry.config.option.post_eating_regen_max_bonus")
                    .defineInRange("maxTotalBonus", 1.0D, 0.0D, 10.0D);
            // The minimum is 0.05 rather than 0, so this speed multiplier can never be set to
            // zero. The default is 2.0.
            this.postEatingHealingSpeedMultiplier = b
                    .translation("spice_of_life_berry.config.option.post_eating_healing_speed_multiplier")
                    .defineInRange("healingSpeedMultiplier", 2.0D, 0.05D, 20.0D);
            // Unlike the speed multiplier, this one can be set to 0. The default is 1.5.
            this.postEatingHealingAmountMultiplier = b
                    .translation("spice_of_life_berry.config.option.post_eating_healing_amount_multiplier")
                    .defineInRange("healingAmountMultiplier", 1.5D, 0.0D, 20.0D);
            // Stored as instantHealing, defaulting to false.
            this.postEatingInstantHealing = b
                    .translation("spice_of_life_berry.config.option.post_eating_instant_healing")
                    .define("instantHealing", false);
            // Enables the window and multiplier that follow. Those two values stay in the file
            // even when this flag is false.
            this.postEatingRecentDamagePenaltyEnabled = b
                    .translation("spice_of_life_berry.config.option.post_eating_recent_damage_penalty_enabled")
                    .define("recentDamagePenaltyEnabled", true);
            // A 4.0 second default on a 0 to 60 range. full_hunger_healing has its own entry with
            // the same key but a 0.5 default.
            this.postEatingRecentDamageWindowSeconds = b
                    .translation("spice_of_life_berry.config.option.post_eating_recent_damage_window_seconds")
                    .defineInRange("recentDamageWindowSeconds", 4.0D, 0.0D, 60.0D);
            // Limited to 0 to 1, so this value can only shrink what it scales. The default is
            // 0.75.
            this.postEatingRecentDamageHealingMultiplier = b
                    .translation("spice_of_life_berry.config.option.post_eating_recent_damage_healing_multiplier")
                    .defineInRange("recentDamageHealingMultiplier", 0.75D, 0.0D, 1.0D);
            // The five intervals default to 120, 80, 60, 50 and 40 ticks. At the game's 20 ticks
            // per second, that is 6 s down to 2 s. The minimum of 1 keeps each interval above
            // zero.
            this.postEatingHealInterval1To2Ticks = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_interval_1_to_2")
                    .defineInRange("baseHealIntervalTicksNutrition1To2", 120, 1, 1200);
            this.postEatingHealInterval3To4Ticks = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_interval_3_to_4")
                    .defineInRange("baseHealIntervalTicksNutrition3To4", 80, 1, 1200);
            this.postEatingHealInterval5To6Ticks = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_interval_5_to_6")
                    .defineInRange("baseHealIntervalTicksNutrition5To6", 60, 1, 1200);
            this.postEatingHealInterval7To10Ticks = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_interval_7_to_10")
                    .defineInRange("baseHealIntervalTicksNutrition7To10", 50, 1, 1200);
            this.postEatingHealInterval11PlusTicks = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_interval_11_plus")
                    .defineInRange("baseHealIntervalTicksNutrition11Plus", 40, 1, 1200);
            // The heal amounts default to 1.0, 1.5, 2.0, 3.0 and 4.0 hearts for the five brackets,
            // each ranged 0 to 20.
            this.postEatingHealHearts1To2 = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_hearts_1_to_2")
                    .defineInRange("healHeartsNutrition1To2", 1.0D, 0.0D, 20.0D);
            this.postEatingHealHearts3To4 = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_hearts_3_to_4")
                    .defineInRange("healHeartsNutrition3To4", 1.5D, 0.0D, 20.0D);
            this.postEatingHealHearts5To6 = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_hearts_5_to_6")
                    .defineInRange("healHeartsNutrition5To6", 2.0D, 0.0D, 20.0D);
            this.postEatingHealHearts7To10 = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_hearts_7_to_10")
                    .defineInRange("healHeartsNutrition7To10", 3.0D, 0.0D, 20.0D);
            this.postEatingHealHearts11Plus = b
                    .translation("spice_of_life_berry.config.option.post_eating_heal_hearts_11_plus")
                    .defineInRange("healHeartsNutrition11Plus", 4.0D, 0.0D, 20.0D);
            // The first pop closes post_eating_regeneration and the second closes regeneration.
            // Dropping either would nest the sleep section inside the wrong table.
            b.pop();
            b.pop();

            // Opens sleep. It holds three loss percentages, a minimum hunger after sleep, and the
            // sleep-debt group.
            b.translation("spice_of_life_berry.config.category.sleep").push("sleep");
            // The three percentages default to 35, 15 and 25, each a double from 0 to 100.
            this.baseSleepHungerLossPercent = b
                    .translation("spice_of_life_berry.config.option.base_sleep_hunger_loss_percent")
                    .defineInRange("baseSleepHungerLossPercent", 35.0D, 0.0D, 100.0D);
            // The field says desiredFood but the key is cravingSleepHungerLossPercent. Changing
            // the key string would make existing files lose their value and fall back to this
            // default.
            this.desiredFoodSleepHungerLossPercent = b
                    .translation("spice_of_life_berry.config.option.craving_sleep_hunger_loss_percent")
                    .defineInRange("cravingSleepHungerLossPercent", 15.0D, 0.0D, 100.0D);
            this.categorySleepHungerLossPercent = b
                    .translation("spice_of_life_berry.config.option.category_sleep_hunger_loss_percent")
                    .defineInRange("categorySleepHungerLossPercent", 25.0D, 0.0D, 100.0D);
            // An integer from 0 to 20, defaulting to 14.
            this.minHungerAfterGoodSleep = b
                    .translation("spice_of_life_berry.config.option.min_hunger_after_good_sleep")
                    .defineInRange("minHungerAfterGoodSleep", 14, 0, 20);
            this.enableSleepDebt = b
                    .translation("spice_of_life_berry.config.option.enable_sleep_debt")
                    .define("enableSleepDebt", true);
            // Defaults to 8.0 per point. Multiplied by the default cap of 5 points, that makes 40.
            this.sleepDebtPassiveHungerPercentPerPoint = b
                    .translation("spice_of_life_berry.config.option.sleep_debt_passive_hunger_percent_per_point")
                    .defineInRange("sleepDebtPassiveHungerPercentPerPoint", 8.0D, 0.0D, 100.0D);
            // Increase per missed night defaults to 1 and the cap to 5. Both are integers from 0
            // to 100.
            this.sleepDebtIncreasePerMissedNight = b
                    .translation("spice_of_life_berry.config.option.sleep_debt_increase_per_missed_night")
                    .defineInRange("sleepDebtIncreasePerMissedNight", 1, 0, 100);
            this.sleepDebtMaxPoints = b
                    .translation("spice_of_life_berry.config.option.sleep_debt_max_points")
                    .defineInRange("sleepDebtMaxPoints", 5, 0, 100);
            // Both the reset flag and the per-sleep reduction are stored, so the file holds a
            // value for each even though they describe the same moment.
            this.sleepDebtResetOnSleep = b
                    .translation("spice_of_life_berry.config.option.sleep_debt_reset_on_sleep")
                    .define("sleepDebtResetOnSleep", true);
            // Defaults to 2 points, on the same 0 to 100 range as the cap.
            this.sleepDebtReductionPerSleep = b
                    .translation("spice_of_life_berry.config.option.sleep_debt_reduction_per_sleep")
                    .defineInRange("sleepDebtReductionPerSleep", 2, 0, 100);
            b.pop();

            // Opens death_hunger, which holds four entries.
            b.translation("spice_of_life_berry.config.category.death_hunger").push("death_hunger");
            this.deathHungerEnabled = b
                    .translation("spice_of_life_berry.config.option.death_hunger_enabled")
                    .define("enabled", true);
            // An integer from 0 to 20, defaulting to 10. The starvation section has its own
            // respawnFoodAfterStarvationDeath, defaulting to 1.
            this.respawnFoodLevel = b
                    .translation("spice_of_life_berry.config.option.respawn_food_level")
                    .defineInRange("respawnFoodLevel", 10, 0, 20);
            // The field says desiredFood but the key is resetCravingStreakOnDeath. Any rename of
            // the key string has to keep this mapping, or saved values are lost.
            this.resetDesiredFoodStreakOnDeath = b
                    .translation("spice_of_life_berry.config.option.reset_craving_streak_on_death")
                    .define("resetCravingStreakOnDeath", false);
            // Defaults to false, as the reset flag above does.
            this.cancelStreakBonusOnDeath = b
                    .translation("spice_of_life_berry.config.option.cancel_streak_bonus_on_death")
                    .define("cancelStreakBonusOnDeath", false);
            b.pop();

            // Opens full_hunger_healing, whose per-bracket heal and eat-time values mirror the
            // bracket layout used under regeneration.
            b.translation("spice_of_life_berry.config.category.full_hunger_healing").push("full_hunger_healing");
            this.fullHungerHealingEnabled = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_enabled")
                    .define("enabled", true);
            // The key onlyDesiredFoodByDefault differs from the translation key, which says
            // craving_food.
            this.fullHungerHealingOnlyDesiredFoodByDefault = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_only_craving_food_by_default")
                    .define("onlyDesiredFoodByDefault", true);
            this.fullHungerHealingAllowAllFoodWhenFull = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_allow_all_food_when_full")
                    .define("allowAllFoodWhenFull", false);
            // The key is healIsInstant, not a shortened form of the field name.
            this.fullHungerHealingInstant = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_instant")
                    .define("healIsInstant", false);
            this.fullHungerHealingRecentDamagePenaltyEnabled = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_recent_damage_penalty_enabled")
                    .define("recentDamagePenaltyEnabled", true);
            // Uses the same key as the post-eating window, but in this table, with a 0.5 second
            // default against that one's 4.0.
            this.fullHungerHealingRecentDamageWindowSeconds = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_recent_damage_window_seconds")
                    .defineInRange("recentDamageWindowSeconds", 0.5D, 0.0D, 60.0D);
            // Limited to 0 to 1 and defaulting to 0.5, lower than the 0.75 post-eating default.
            this.fullHungerHealingRecentDamageMultiplier = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_recent_damage_multiplier")
                    .defineInRange("recentDamageHealingMultiplier", 0.5D, 0.0D, 1.0D);
            // Whole seconds from 1 to 120, defaulting to 6. The lower bound keeps the duration
            // above zero.
            this.fullHungerHealingDurationSeconds = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_duration_seconds")
                    .defineInRange("healingDurationSeconds", 6, 1, 120);
            // The heal amounts default to 0.5, 1.0, 1.5, 2.0 and 2.5 hearts, each half a heart
            // apart. Every value is ranged 0 to 20.
            this.fullHungerHealingHearts1To2 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_hearts_1_to_2")
                    .defineInRange("healHeartsNutrition1To2", 0.5D, 0.0D, 20.0D);
            this.fullHungerHealingHearts3To4 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_hearts_3_to_4")
                    .defineInRange("healHeartsNutrition3To4", 1.0D, 0.0D, 20.0D);
            this.fullHungerHealingHearts5To6 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_hearts_5_to_6")
                    .defineInRange("healHeartsNutrition5To6", 1.5D, 0.0D, 20.0D);
            this.fullHungerHealingHearts7To10 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_hearts_7_to_10")
                    .defineInRange("healHeartsNutrition7To10", 2.0D, 0.0D, 20.0D);
            this.fullHungerHealingHearts11Plus = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_hearts_11_plus")
                    .defineInRange("healHeartsNutrition11Plus", 2.5D, 0.0D, 20.0D);
            // The eat times default to 1.5, 1.8, 2.1, 2.5 and 3.0, each ranged 0.05 to 20. The
            // 0.05 floor keeps every value above zero.
            this.fullHungerHealingEatTime1To2 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_eat_time_1_to_2")
                    .defineInRange("fullEatingTimeNutrition1To2", 1.5D, 0.05D, 20.0D);
            this.fullHungerHealingEatTime3To4 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_eat_time_3_to_4")
                    .defineInRange("fullEatingTimeNutrition3To4", 1.8D, 0.05D, 20.0D);
            this.fullHungerHealingEatTime5To6 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_eat_time_5_to_6")
                    .defineInRange("fullEatingTimeNutrition5To6", 2.1D, 0.05D, 20.0D);
            this.fullHungerHealingEatTime7To10 = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_eat_time_7_to_10")
                    .defineInRange("fullEatingTimeNutrition7To10", 2.5D, 0.05D, 20.0D);
            this.fullHungerHealingEatTime11Plus = b
                    .translation("spice_of_life_berry.config.option.full_hunger_healing_eat_time_11_plus")
                    .defineInRange("fullEatingTimeNutrition11Plus", 3.0D, 0.05D, 20.0D);
            b.pop();

            // Opens cravings, the largest server section. It holds the mode, counts, multipliers,
            // unlock rules, food pool lists, category ids and regeneration bonuses.
            b.translation("spice_of_life_berry.config.category.cravings").push("cravings");
            this.cravingMode = b
                    .translation("spice_of_life_berry.config.option.craving_mode")
                    .defineEnum("cravingMode", CravingMode.food_only);
            this.cravingRefreshMode = b
                    .translation("spice_of_life_berry.config.option.craving_refresh_mode")
                    .defineEnum("cravingRefreshMode", CravingRefreshMode.world_day);
            // Defaults to 2 on a range of 0 to 8. The client layout entries provide icon sizes for
            // up to seven or eight items.
            this.cravingFoodCount = b
                    .translation("spice_of_life_berry.config.option.craving_food_count")
                    .defineInRange("cravingFoodCount", 2, 0, 8);
            // Defaults to false. The min and max below exist in the file either way.
            this.randomDailyCravingCountEnabled = b
                    .translation("spice_of_life_berry.config.option.random_daily_craving_count_enabled")
                    .define("randomDailyCravingCountEnabled", false);
            // Min defaults to 2 and max to 3, each ranged 0 to 8 on its own. The spec never
            // compares them, so a file can hold min 5 and max 3.
            this.randomDailyCravingCountMin = b
                    .translation("spice_of_life_berry.config.option.random_daily_craving_count_min")
                    .defineInRange("randomDailyCravingCountMin", 2, 0, 8);
            this.randomDailyCravingCountMax = b
                    .translation("spice_of_life_berry.config.option.random_daily_craving_count_max")
                    .defineInRange("randomDailyCravingCountMax", 3, 0, 8);
            // The three completion multipliers default to 0.50, 0.75 and 0.50, each limited to 0
            // to 1.
            this.cravingOneDoneMultiplierForTwo = b
                    .translation("spice_of_life_berry.config.option.craving_one_done_multiplier_for_two")
                    .defineInRange("cravingOneDoneMultiplierForTwo", 0.50D, 0.0D, 1.0D);
            this.cravingOneDoneMultiplierForThree = b
                    .translation("spice_of_life_berry.config.option.craving_one_done_multiplier_for_three")
                    .defineInRange("cravingOneDoneMultiplierForThree", 0.75D, 0.0D, 1.0D);
            this.cravingTwoDoneMultiplierForThree = b
                    .translation("spice_of_life_berry.config.option.craving_two_done_multiplier_for_three")
                    .defineInRange("cravingTwoDoneMultiplierForThree", 0.50D, 0.0D, 1.0D);
            // An integer from 0 to 100, defaulting to 5.
            this.recentCravingHistoryDays = b
                    .translation("spice_of_life_berry.config.option.recent_craving_history_days")
                    .defineInRange("recentCravingHistoryDays", 5, 0, 100);
            // Defaults to all_registered. The configured pool list is stored even when another
            // mode is chosen.
            this.foodPoolMode = b
                    .translation("spice_of_life_berry.config.option.food_pool_mode")
                    .defineEnum("foodPoolMode", FoodPoolMode.all_registered);
            // The minimum of 1 means this count cannot be set to zero. The default is 6 and the
            // maximum 256.
            this.minDiscoveredFoodsForCravings = b
                    .translation("spice_of_life_berry.config.option.min_discovered_foods_for_cravings")
                    .defineInRange("minDiscoveredFoodsForCravings", 6, 1, 256);
            // Of the four unlock flags, the ingredient and direct-discovery ones default to false
            // and the mob-drop and item ones default to true.
            this.ingredientCravingUnlocksEnabled = b
                    .translation("spice_of_life_berry.config.option.ingredient_craving_unlocks_enabled")
                    .define("ingredientCravingUnlocksEnabled", false);
            this.directFoodDiscoveryUnlocksEnabled = b
                    .translation("spice_of_life_berry.config.option.direct_food_discovery_unlocks_enabled")
                    .define("directFoodDiscoveryUnlocksEnabled", false);
            this.mobDropIngredientUnlocksEnabled = b
                    .translation("spice_of_life_berry.config.option.mob_drop_ingredient_unlocks_enabled")
                    .define("mobDropIngredientUnlocksEnabled", true);
            this.itemCravingUnlocksEnabled = b
                    .translation("spice_of_life_berry.config.option.item_craving_unlocks_enabled")
                    .define("itemCravingUnlocksEnabled", true);
            // Empty by default, and any String element is accepted. The advancement and quest rule
            // lists below follow the same pattern.
            this.itemCravingUnlockRules = b
                    .translation("spice_of_life_berry.config.option.item_craving_unlock_rules")
                    .defineListAllowEmpty("itemCravingUnlockRules", List.of(), o -> o instanceof String);
            // Defaults to 20 ticks, one second at 20 ticks per second, on a range of 1 to 1200
            // ticks, which is up to a minute.
            this.cravingUnlockScanIntervalTicks = b
                    .translation("spice_of_life_berry.config.option.craving_unlock_scan_interval_ticks")
                    .defineInRange("cravingUnlockScanIntervalTicks", 20, 1, 1200);
            // Defaults to 200 ticks, ten seconds. The range of 20 to 12000 ticks spans one second
            // to ten minutes.
            this.questUnlockRescanIntervalTicks = b
                    .translation("spice_of_life_berry.config.option.quest_unlock_rescan_interval_ticks")
                    .defineInRange("questUnlockRescanIntervalTicks", 200, 20, 12000);
            // Defaults to 1200 ticks, one minute. The range of 20 to 72000 ticks spans one second
            // to one hour.
            this.cravingRecipeCacheRefreshTicks = b
                    .translation("spice_of_life_berry.config.option.craving_recipe_cache_refresh_ticks")
                    .defineInRange("cravingRecipeCacheRefreshTicks", 1200, 20, 72000);
            // Both rule-driven unlock sources default to enabled, and each has an empty rule list.
            this.advancementCravingUnlocksEnabled = b
                    .translation("spice_of_life_berry.config.option.advancement_craving_unlocks_enabled")
                    .define("advancementCravingUnlocksEnabled", true);
            this.advancementCravingUnlockRules = b
                    .translation("spice_of_life_berry.config.option.advancement_craving_unlock_rules")
                    .defineListAllowEmpty("advancementCravingUnlockRules", List.of(), o -> o instanceof String);
            this.ftbQuestCravingUnlocksEnabled = b
                    .translation("spice_of_life_berry.config.option.ftb_quest_craving_unlocks_enabled")
                    .define("ftbQuestCravingUnlocksEnabled", true);
            this.ftbQuestCravingUnlockRules = b
                    .translation("spice_of_life_berry.config.option.ftb_quest_craving_unlock_rules")
                    .defineListAllowEmpty("ftbQuestCravingUnlockRules", List.of(), o -> o instanceof String);
            // Defaults to true, as the negative-effect exclusion below does.
            this.requireCookedCravingFood = b
                    .translation("spice_of_life_berry.config.option.require_cooked_craving_food")
                    .define("requireCookedCravingFood", true);
            this.excludeNegativeEffectCravingFoods = b
                    .translation("spice_of_life_berry.config.option.exclude_negative_effect_craving_foods")
                    .define("excludeNegativeEffectCravingFoods", true);
            // Defaults to balanced, the middle of the five profiles.
            this.cravingDifficultyProfile = b
                    .translation("spice_of_life_berry.config.option.craving_difficulty_profile")
                    .defineEnum("cravingDifficultyProfile", CravingDifficultyProfile.balanced);
            // Defaults to apple, bread and baked potato. The list is stored whatever foodPoolMode
            // is set to.
            this.configuredFoodPool = b
                    .translation("spice_of_life_berry.config.option.configured_food_pool")
                    .defineListAllowEmpty("configuredFoodPool", List.of(
                            "minecraft:apple",
                            "minecraft:bread",
                            "minecraft:baked_potato"
                    ), o -> o instanceof String);
            // The whitelist and blacklist both default to empty. The spec does not stop an id from
            // appearing in both.
            this.foodPoolWhitelist = b
                    .translation("spice_of_life_berry.config.option.food_pool_whitelist")
                    .defineListAllowEmpty("foodPoolWhitelist", List.of(), o -> o instanceof String);
            this.foodPoolBlacklist = b
                    .translation("spice_of_life_berry.config.option.food_pool_blacklist")
                    .defineListAllowEmpty("foodPoolBlacklist", List.of(), o -> o instanceof String);
            // A plain string with an empty default. The spec applies no format or existence check
            // to it.
            this.defaultCategoryId = b
                    .translation("spice_of_life_berry.config.option.default_category_id")
                    .define("defaultCategoryId", "");
            // The forcing flags default to true, and the forced id defaults to watery, the same
            // text the default nether dimension rule uses for preferred and required. The two are
            // stored separately, so changing one leaves the other as it is.
            this.netherForceCategory = b
                    .translation("spice_of_life_berry.config.option.nether_force_category")
                    .define("netherForceCategory", true);
            this.netherForcedCategoryId = b
                    .translation("spice_of_life_berry.config.option.nether_forced_category_id")
                    .define("netherForcedCategoryId", "watery");
            this.netherForceFoodFromCategory = b
                    .translation("spice_of_life_berry.config.option.nether_force_food_from_category")
                    .define("netherForceFoodFromCategory", true);
            // Defaults to 0.75 and is limited to 0 to 1.
            this.categoryOnlyPassiveMultiplier = b
                    .translation("spice_of_life_berry.config.option.category_only_passive_multiplier")
                    .defineInRange("categoryOnlyPassiveMultiplier", 0.75D, 0.0D, 1.0D);
            // The defaults for three, two and one foods left are 0.85, 0.75 and 0.65, falling by
            // 0.10 per step. Each is ranged 0 to 1 on its own.
            this.categoryBonusMultiplierWithThreeFoodsLeft = b
                    .translation("spice_of_life_berry.config.option.category_bonus_multiplier_with_three_foods_left")
                    .defineInRange("categoryBonusMultiplierWithThreeFoodsLeft", 0.85D, 0.0D, 1.0D);
            this.categoryBonusMultiplierWithTwoFoodsLeft = b
                    .translation("spice_of_life_berry.config.option.category_bonus_multiplier_with_two_foods_left")
                    .defineInRange("categoryBonusMultiplierWithTwoFoodsLeft", 0.75D, 0.0D, 1.0D);
            this.categoryBonusMultiplierWithOneFoodLeft = b
                    .translation("spice_of_life_berry.config.option.category_bonus_multiplier_with_one_food_left")
                    .defineInRange("categoryBonusMultiplierWithOneFoodLeft", 0.65D, 0.0D, 1.0D);
            // The key allowEatingCravingFoodWhenFull differs from the field name. The category
            // variant below defaults to false, while this one defaults to true.
            this.allowEatingDesiredFoodWhenFull = b
                    .translation("spice_of_life_berry.config.option.allow_eating_craving_food_when_full")
                    .define("allowEatingCravingFoodWhenFull", true);
            this.allowEatingDesiredCategoryWhenFull = b
                    .translation("spice_of_life_berry.config.option.allow_eating_craving_category_when_full")
                    .define("allowEatingCravingCategoryWhenFull", false);
            // The bonuses for one, two and three foods default to 0.20, 0.30 and 0.40. Their keys
            // say craving while the fields say desired.
            this.desiredRegenBonusForOneFood = b
                    .translation("spice_of_life_berry.config.option.craving_regen_bonus_for_one_food")
                    .defineInRange("cravingRegenBonusForOneFood", 0.20D, 0.0D, 10.0D);
            this.desiredRegenBonusForTwoFoods = b
                    .translation("spice_of_life_berry.config.option.craving_regen_bonus_for_two_foods")
                    .defineInRange("cravingRegenBonusForTwoFoods", 0.30D, 0.0D, 10.0D);
            this.desiredRegenBonusForThreeFoods = b
                    .translation("spice_of_life_berry.config.option.craving_regen_bonus_for_three_foods")
                    .defineInRange("cravingRegenBonusForThreeFoods", 0.40D, 0.0D, 10.0D);
            // The plain category bonus defaults to 0.05 and the strong one to 0.10. Both are
            // ranged 0 to 10.
            this.categoryRegenBonus = b
                    .translation("spice_of_life_berry.config.option.category_regen_bonus")
                    .defineInRange("categoryRegenBonus", 0.05D, 0.0D, 10.0D);
            this.strongCategoryRegenBonus = b
                    .translation("spice_of_life_berry.config.option.strong_category_regen_bonus")
                    .defineInRange("strongCategoryRegenBonus", 0.10D, 0.0D, 10.0D);
            b.pop();

            // Opens craving_streak, where the keys drop the desiredFoodStreak and streak prefixes.
            b.translation("spice_of_life_berry.config.category.craving_streak").push("craving_streak");
            this.desiredFoodStreakEnabled = b
                    .translation("spice_of_life_berry.config.option.craving_streak_enabled")
                    .define("enabled", true);
            // Defaults to 3 days on a range of 1 to 30. The lower bound of 1 keeps the requirement
            // above zero.
            this.desiredFoodStreakRequiredDays = b
                    .translation("spice_of_life_berry.config.option.craving_streak_required_days")
                    .defineInRange("requiredConsecutiveDays", 3, 1, 30);
            // Also defaults to 3, but its range starts at 0, unlike the required-days entry.
            this.desiredFoodStreakRewardFreezeDays = b
                    .translation("spice_of_life_berry.config.option.craving_streak_reward_freeze_days")
                    .defineInRange("rewardFreezeDays", 3, 0, 30);
            this.categoryCountsForStreak = b
                    .translation("spice_of_life_berry.config.option.category_counts_for_streak")
                    .define("categoryCountsForStreak", false);
            // The passive-hunger flag defaults to true and the elytra flag to false.
            this.streakFreezeAffectsPassiveHunger = b
                    .translation("spice_of_life_berry.config.option.streak_freeze_affects_passive_hunger")
                    .define("streakFreezeAffectsPassiveHunger", true);
            this.streakFreezeAffectsElytra = b
                    .translation("spice_of_life_berry.config.option.streak_freeze_affects_elytra")
                    .define("streakFreezeAffectsElytra", false);
            // Stored as customRewardsEnabled, defaulting to false. The two reward lists below stay
            // in the file regardless.
            this.streakCustomRewardsEnabled = b
                    .translation("spice_of_life_berry.config.option.streak_custom_rewards_enabled")
                    .define("customRewardsEnabled", false);
            // The element check requires a String containing '=', so entries without it are
            // rejected by validation. The default shows the attribute-id=number:operation form.
            this.streakAttributeBonuses = b
                    .translation("spice_of_life_berry.config.option.streak_attribute_bonuses")
                    .defineListAllowEmpty("attributeBonuses", List.of(
                            "minecraft:generic.movement_speed=0.05:add_multiplied_total"
                    ), o -> o instanceof String s && s.contains("="));
            // Same '=' requirement as the attribute list. The one default entry names a vanilla
            // effect id.
            this.streakPotionEffects = b
                    .translation("spice_of_life_berry.config.option.streak_potion_effects")
                    .defineListAllowEmpty("potionEffects", List.of(
                            "minecraft:haste=0"
                    ), o -> o instanceof String s && s.contains("="));
            b.pop();

            // Opens food_stack_limits. The limits are chosen by nutrition bracket, with two extra
            // brackets, 11-14 and 15+, that the regeneration section does not have.
            b.translation("spice_of_life_berry.config.category.food_stack_limits").push("food_stack_limits");
            this.enableFoodStackLimits = b
                    .translation("spice_of_life_berry.config.option.enable_food_stack_limits")
                    .define("enableFoodStackLimits", true);
            // The six bracket limits default to 16, 12, 8, 4, 2 and 1, each ranged 1 to 64. The
            // falling order is not enforced.
            this.nutritionStack1To2 = b
                    .translation("spice_of_life_berry.config.option.nutrition_stack1_to2")
                    .defineInRange("nutrition1To2MaxStackSize", 16, 1, 64);
            this.nutritionStack3To4 = b
                    .translation("spice_of_life_berry.config.option.nutrition_stack3_to4")
                    .defineInRange("nutrition3To4MaxStackSize", 12, 1, 64);
            this.nutritionStack5To6 = b
                    .translation("spice_of_life_berry.config.option.nutrition_stack5_to6")
                    .defineInRange("nutrition5To6MaxStackSize", 8, 1, 64);
            this.nutritionStack7To10 = b
                    .translation("spice_of_life_berry.config.option.nutrition_stack7_to10")
                    .defineInRange("nutrition7To10MaxStackSize", 4, 1, 64);
            this.nutritionStack11To14 = b
                    .translation("spice_of_life_berry.config.option.nutrition_stack11_to14")
                    .defineInRange("nutrition11To14MaxStackSize", 2, 1, 64);
            this.nutritionStack15Plus = b
                    .translation("spice_of_life_berry.config.option.nutrition_stack15_plus")
                    .defineInRange("nutrition15PlusMaxStackSize", 1, 1, 64);
            // Defaults to lowest. Any text is accepted, so a misspelled rule is stored as written.
            this.multiCategoryStackRule = b
                    .translation("spice_of_life_berry.config.option.multi_category_stack_rule")
                    .define("multiCategoryStackRule", "lowest");
            // Defaults to 8 and is limited to 1 to 64, like the bracket limits.
            this.defaultUncategorizedFoodStackSize = b
                    .translation("spice_of_life_berry.config.option.default_uncategorized_food_stack_size")
                    .defineInRange("defaultUncategorizedFoodMaxStackSize", 8, 1, 64);
            // The element check requires '=', so each entry must be item-id=number. The defaults
            // give 1, 4 and 4 for the three vanilla items listed.
            this.foodStackSizeOverrides = b
                    .translation("spice_of_life_berry.config.option.food_stack_size_overrides")
                    .defineListAllowEmpty("foodStackSizeOverrides", List.of(
                            "minecraft:enchanted_golden_apple=1",
                            "minecraft:golden_apple=4",
                            "minecraft:mushroom_stew=4"
                    ), o -> o instanceof String s && s.contains("="));
            b.pop();

            // Opens food_eat_time, which holds a toggle, two default multipliers, a rule string
            // and an override list.
            b.translation("spice_of_life_berry.config.category.food_eat_time").push("food_eat_time");
            this.enableFoodEatTimeMultipliers = b
                    .translation("spice_of_life_berry.config.option.enable_food_eat_time_multipliers")
                    .define("enableFoodEatTimeMultipliers", true);
            // Both default multipliers are 1.20 on a range of 0.05 to 20, so neither can be set to
            // zero.
            this.defaultCategoryEatTimeMultiplier = b
                    .translation("spice_of_life_berry.config.option.default_category_eat_time_multiplier")
                    .defineInRange("defaultCategoryEatTimeMultiplier", 1.20D, 0.05D, 20.0D);
            this.defaultUncategorizedEatTimeMultiplier = b
                    .translation("spice_of_life_berry.config.option.default_uncategorized_eat_time_multiplier")
                    .defineInRange("defaultUncategorizedEatTimeMultiplier", 1.20D, 0.05D, 20.0D);
            // Defaults to slowest, as plain text with no check.
            this.multiCategoryEatTimeRule = b
                    .translation("spice_of_life_berry.config.option.multi_category_eat_time_rule")
                    .define("multiCategoryEatTimeRule", "slowest");
            // Empty by default. Like the stack overrides, each element must contain '='.
            this.foodEatTimeOverrides = b
                    .translation("spice_of_life_berry.config.option.food_eat_time_overrides")
                    .defineListAllowEmpty("foodEatTimeOverrides", List.of(), o -> o instanceof String s && s.contains("="));
            b.pop();

            // Opens hunger_effect_rework, which holds the toggles for brewing and for witch throws
            // of both effects, followed by the per-level hunger tuning.
            b.translation("spice_of_life_berry.config.category.hunger_effect_rework").push("hunger_effect_rework");
            this.hungerEffectReworkEnabled = b
                    .translation("spice_of_life_berry.config.option.hunger_effect_rework_enabled")
                    .define("enabled", true);
            this.hungerPotionBrewingEnabled = b
                    .translation("spice_of_life_berry.config.option.hunger_potion_brewing_enabled")
                    .define("hungerPotionBrewingEnabled", true);
            this.nauseaPotionBrewingEnabled = b
                    .translation("spice_of_life_berry.config.option.nausea_potion_brewing_enabled")
                    .define("nauseaPotionBrewingEnabled", true);
            this.hungerPotionWitchThrowsEnabled = b
                    .translation("spice_of_life_berry.config.option.hunger_potion_witch_throws_enabled")
                    .define("hungerPotionWitchThrowsEnabled", true);
            this.nauseaPotionWitchThrowsEnabled = b
                    .translation("spice_of_life_berry.config.option.nausea_potion_witch_throws_enabled")
                    .define("nauseaPotionWitchThrowsEnabled", true);
            // The passive multipliers default to 2.0 and 3.0 with a minimum of 1.0, so neither can
            // be set below a neutral factor.
            this.hungerLevel1PassiveMultiplier = b
                    .translation("spice_of_life_berry.config.option.hunger_level1_passive_multiplier")
                    .defineInRange("hungerLevel1PassiveMultiplier", 2.0D, 1.0D, 20.0D);
            this.hungerLevel2PassiveMultiplier = b
                    .translation("spice_of_life_berry.config.option.hunger_level2_passive_multiplier")
                    .defineInRange("hungerLevel2PassiveMultiplier", 3.0D, 1.0D, 20.0D);
            // The food effectiveness values default to 0.75 and 0.60, each limited to 0 to 1.
            this.hungerLevel1FoodEffectiveness = b
                    .translation("spice_of_life_berry.config.option.hunger_level1_food_effectiveness")
                    .defineInRange("hungerLevel1FoodEffectiveness", 0.75D, 0.0D, 1.0D);
            this.hungerLevel2FoodEffectiveness = b
                    .translation("spice_of_life_berry.config.option.hunger_level2_food_effectiveness")
                    .defineInRange("hungerLevel2FoodEffectiveness", 0.60D, 0.0D, 1.0D);
            // The freeze drain values default to 0.35 and 0.60, each limited to 0 to 1.
            this.hungerLevel1FreezeDrainMultiplier = b
                    .translation("spice_of_life_berry.config.option.hunger_level1_freeze_drain_multiplier")
                    .defineInRange("hungerLevel1FreezeDrainMultiplier", 0.35D, 0.0D, 1.0D);
            this.hungerLevel2FreezeDrainMultiplier = b
                    .translation("spice_of_life_berry.config.option.hunger_level2_freeze_drain_multiplier")
                    .defineInRange("hungerLevel2FreezeDrainMultiplier", 0.60D, 0.0D, 1.0D);
            b.pop();

            // The translation key is nausea_effect but the table path is nausea_effect_rework. Its
            // enabled entry defaults to false, unlike the hunger rework's enabled entry.
            b.translation("spice_of_life_berry.config.category.nausea_effect").push("nausea_effect_rework");
            this.nauseaEffectReworkEnabled = b
                    .translation("spice_of_life_berry.config.option.nausea_effect_rework_enabled")
                    .define("enabled", false);
            // Stored as blocksEating, defaulting to true whatever the rework toggle is set to.
            this.nauseaBlocksEating = b
                    .translation("spice_of_life_berry.config.option.nausea_blocks_eating")
                    .define("blocksEating", true);
            b.pop();

            // Opens starvation, the section with the most entries.
            b.translation("spice_of_life_berry.config.category.starvation").push("starvation");
            this.enableStarvation = b
                    .translation("spice_of_life_berry.config.option.enable_starvation")
                    .define("enableStarvation", true);
            // Defaults to hunger_above_zero.
            this.starvationClearMode = b
                    .translation("spice_of_life_berry.config.option.starvation_clear_mode")
                    .defineEnum("starvationClearMode", StarvationClearMode.hunger_above_zero);
            // The three day thresholds default to 1.0, 2.0 and 3.0, each ranged 0 to 30 on its
            // own. The spec does not make level 2 come after level 1 or level 3 after level 2.
            this.daysAtZeroHungerBeforeStarvation = b
                    .translation("spice_of_life_berry.config.option.days_at_zero_hunger_before_starvation")
                    .defineInRange("daysAtZeroHungerBeforeStarvation", 1.0D, 0.0D, 30.0D);
            this.starvationLevel2DaysAtZeroHunger = b
                    .translation("spice_of_life_berry.config.option.starvation_level2_days_at_zero_hunger")
                    .defineInRange("level2DaysAtZeroHunger", 2.0D, 0.0D, 30.0D);
            this.starvationLevel3DaysAtZeroHunger = b
                    .translation("spice_of_life_berry.config.option.starvation_level3_days_at_zero_hunger")
                    .defineInRange("level3DaysAtZeroHunger", 3.0D, 0.0D, 30.0D);
            // The reductions for levels 1, 2 and 3 default to 0.40, 0.60 and 0.80, each limited to
            // 0 to 1.
            this.starvationFoodRestoreReductionLevel1 = b
                    .translation("spice_of_life_berry.config.option.starvation_food_restore_reduction_level1")
                    .defineInRange("foodRestoreReductionLevel1", 0.40D, 0.0D, 1.0D);
            this.starvationFoodRestoreReductionLevel2 = b
                    .translation("spice_of_life_berry.config.option.starvation_food_restore_reduction_level2")
                    .defineInRange("foodRestoreReductionLevel2", 0.60D, 0.0D, 1.0D);
            this.starvationFoodRestoreReductionLevel3 = b
                    .translation("spice_of_life_berry.config.option.starvation_food_restore_reduction_level3")
                    .defineInRange("foodRestoreReductionLevel3", 0.80D, 0.0D, 1.0D);
            // Stored as maxEatingSpeedBonus, defaulting to 0.50 on a range of 0 to 5.
            this.maxStarvationEatingSpeedBonus = b
                    .translation("spice_of_life_berry.config.option.max_starvation_eating_speed_bonus")
                    .defineInRange("maxEatingSpeedBonus", 0.50D, 0.0D, 5.0D);
            this.useVanillaHungerForStarvationRecovery = b
                    .translation("spice_of_life_berry.config.option.use_vanilla_hunger_for_starvation_recovery")
                    .define("useVanillaHungerForRecovery", true);
            this.starvationHungerScalesWithLevel = b
                    .translation("spice_of_life_berry.config.option.starvation_hunger_scales_with_level")
                    .define("hungerScalesWithLevel", true);
            // The amplifiers default to 0, 1 and 2, one step per starvation level. Each is an
            // integer from 0 to 10.
            this.starvationHungerLevel1Amplifier = b
                    .translation("spice_of_life_berry.config.option.starvation_hunger_level1_amplifier")
                    .defineInRange("hungerLevel1Amplifier", 0, 0, 10);
            this.starvationHungerLevel2Amplifier = b
                    .translation("spice_of_life_berry.config.option.starvation_hunger_level2_amplifier")
                    .defineInRange("hungerLevel2Amplifier", 1, 0, 10);
            this.starvationHungerLevel3Amplifier = b
                    .translation("spice_of_life_berry.config.option.starvation_hunger_level3_amplifier")
                    .defineInRange("hungerLevel3Amplifier", 2, 0, 10);
            // Defaults to 10.0 on a range of 0 to 20, the midpoint of that range.
            this.halfHungerThreshold = b
                    .translation("spice_of_life_berry.config.option.half_hunger_threshold")
                    .defineInRange("halfHungerThreshold", 10.0D, 0.0D, 20.0D);
            this.removeStarvationHungerAboveHalf = b
                    .translation("spice_of_life_berry.config.option.remove_starvation_hunger_above_half")
                    .define("removeHungerAboveHalf", true);
            // The key doNotReapplyHungerAfterHalf differs from the field name. The field name is
            // what Java code reads, and the key is what players edit.
            this.doNotReapplyStarvationHungerWhileStarving = b
                    .translation("spice_of_life_berry.config.option.do_not_reapply_starvation_hunger_while_starving")
                    .define("doNotReapplyHungerAfterHalf", true);
            this.removeStarvationAtFullHunger = b
                    .translation("spice_of_life_berry.config.option.remove_starvation_at_full_hunger")
                    .define("removeStarvationAtFullHunger", true);
            // The craving-food flag and the category flag have their own keys,
            // cravingFoodWeakensHunger and cravingCategoryWeakensHunger. Both default to true.
            this.cravingFoodWeakensStarvationHunger = b
                    .translation("spice_of_life_berry.config.option.craving_food_weakens_starvation_hunger")
                    .define("cravingFoodWeakensHunger", true);
            this.fullCravingsQuotaClearsStarvation = b
                    .translation("spice_of_life_berry.config.option.full_cravings_quota_clears_starvation")
                    .define("fullCravingsQuotaClearsStarvation", true);
            this.cravingCategoryWeakensStarvationHunger = b
                    .translation("spice_of_life_berry.config.option.craving_category_weakens_starvation_hunger")
                    .define("cravingCategoryWeakensHunger", true);
            // Stored as damageAtLevel3, defaulting to true.
            this.starvationDamageAtLevel3 = b
                    .translation("spice_of_life_berry.config.option.starvation_damage_at_level3")
                    .define("damageAtLevel3", true);
            // Whole seconds from 1 to 600, which is ten minutes, defaulting to 5. The lower bound
            // keeps the interval above zero.
            this.starvationDamageIntervalSeconds = b
                    .translation("spice_of_life_berry.config.option.starvation_damage_interval_seconds")
                    .defineInRange("damageIntervalSeconds", 5, 1, 600);
            // Defaults to 1.0 on a range of 0 to 20.
            this.starvationDamageMinimumHP = b
                    .translation("spice_of_life_berry.config.option.starvation_damage_minimum_hp")
                    .defineInRange("damageMinimumHP", 1.0D, 0.0D, 20.0D);
            this.clearStarvationOnDeath = b
                    .translation("spice_of_life_berry.config.option.clear_starvation_on_death")
                    .define("clearStarvationOnDeath", true);
            // Defaults to 1, separate from respawnFoodLevel in death_hunger, which defaults to 10.
            this.respawnFoodAfterStarvationDeath = b
                    .translation("spice_of_life_berry.config.option.respawn_food_after_starvation_death")
                    .defineInRange("respawnFoodAfterStarvationDeath", 1, 0, 20);
            b.pop();

            // Opens progression, which holds two passive multipliers, the unlock mode and its
            // targets, and the announcement settings.
            b.translation("spice_of_life_berry.config.category.progression").push("progression");
            // Defaults to 0.45. The default the_end dimension rule also carries the text
            // postDragonPassive=0.45, but the two are stored separately, so changing one leaves
            // the other unchanged.
            this.postDragonPassiveHungerMultiplier = b
                    .translation("spice_of_life_berry.config.option.post_dragon_passive_hunger_multiplier")
                    .defineInRange("postDragonPassiveHungerMultiplier", 0.45D, 0.0D, 10.0D);
            // Defaults to 1.5, the same number as the default passive value in the the_end
            // dimension rule, again stored separately.
            this.endBeforeProgressPassiveHungerMultiplier = b
                    .translation("spice_of_life_berry.config.option.end_before_progress_passive_hunger_multiplier")
                    .defineInRange("endBeforeProgressPassiveHungerMultiplier", 1.5D, 0.0D, 10.0D);
            this.progressionUnlockMode = b
                    .translation("spice_of_life_berry.config.option.progression_unlock_mode")
                    .defineEnum("progressionUnlockMode", ProgressionUnlockMode.entity_kill);
            // Defaults to a vanilla advancement id, stored as a plain string.
            this.progressionAdvancementId = b
                    .translation("spice_of_life_berry.config.option.progression_advancement_id")
                    .define("progressionAdvancementId", "minecraft:end/kill_dragon");
            // The defaults list one vanilla entity id and two ids from other namespaces. Any
            // String is accepted, so entries for namespaces that are not present are still stored.
            this.progressionEntityIds = b
                    .translation("spice_of_life_berry.config.option.progression_entity_ids")
                    .defineListAllowEmpty("progressionEntityIds", List.of(
                            "minecraft:ender_dragon",
                            "cataclysm:ender_guardian",
                            "bosses_of_mass_destruction:void_blossom"
                    ), o -> o instanceof String);
            this.announceProgressionUnlock = b
                    .translation("spice_of_life_berry.config.option.announce_progression_unlock")
                    .define("announceProgressionUnlock", true);
            // Defaults to an empty string, with no validator beyond the type.
            this.progressionUnlockMessage = b
                    .translation("spice_of_life_berry.config.option.progression_unlock_message")
                    .define("progressionUnlockMessage", "");
            b.pop();

            // Opens dimension_rules. Its two keys are enabled and rules.
            b.translation("spice_of_life_berry.config.category.dimension_rules").push("dimension_rules");
            this.dimensionRulesEnabled = b
                    .translation("spice_of_life_berry.config.option.dimension_rules_enabled")
                    .define("enabled", true);
            // Each default entry is a dimension id followed by '|' separated key=value pairs. The
            // overworld, nether and end defaults carry passive values of 1.0, 1.25 and 1.5. The
            // element check accepts any String, so the spec does not catch a malformed rule.
            this.dimensionRuleEntries = b
                    .translation("spice_of_life_berry.config.option.dimension_rule_entries")
                    .defineListAllowEmpty("rules", List.of(
                            "minecraft:overworld|hunger=true|cravings=true|preferred=|required=|passive=1.0|sleep=1.0|elytra=1.0|regen=1.0",
                            "minecraft:the_nether|hunger=true|cravings=true|required=watery|preferred=watery|passive=1.25|sleep=1.0|elytra=1.0|regen=1.0",
                            "minecraft:the_end|hunger=true|cravings=true|preferred=|required=|passive=1.5|postDragonPassive=0.45|sleep=1.0|elytra=1.0|regen=1.0"
                    ), o -> o instanceof String);
            b.pop();

            // The dotted name splits into two path levels, creating a compat table with a
            // farmersdelight table inside it.
            b.translation("spice_of_life_berry.config.category.compat_farmersdelight").push("compat.farmersdelight");
            // Defaults to false. The remaining entries in this table default to true except
            // removeNourishmentEffect.
            this.compatDebugMode = b
                    .translation("spice_of_life_berry.config.option.compat_debug_mode")
                    .define("compatDebugMode", false);
            this.enableGenericHungerEffectCompatibility = b
                    .translation("spice_of_life_berry.config.option.enable_generic_hunger_effect_compatibility")
                    .define("enableGenericHungerEffectCompatibility", true);
            // Each element must contain '='. The one default entry pairs an effect id with 0.0.
            this.hungerDrainEffectMultipliers = b
                    .translation("spice_of_life_berry.config.option.hunger_drain_effect_multipliers")
                    .defineListAllowEmpty("hungerDrainEffectMultipliers", List.of(
                            "farmersdelight:nourishment=0.0"
                    ), o -> o instanceof String s && s.contains("="));
            // Stored as removeNourishmentEffect, defaulting to false.
            this.removeFarmersDelightNourishmentEffect = b
                    .translation("spice_of_life_berry.config.option.remove_farmers_delight_nourishment_effect")
                    .define("removeNourishmentEffect", false);
            b.pop();
        }
    }

    /**
     * Holds the client-side entries: preset UI state, tooltip and compat toggles, cloud and icon
     * layout, particles, animations and sounds. As in Server, the TOML layout follows the
     * constructor's calls, not this field order.
     */
    public static final class Client {
        /**
         * Preset UI state. The imported codes list rejects blank strings, while the other two are
         * an id string and a flag.
         */
        public final ModConfigSpec.ConfigValue<String> lastAppliedPresetId;
        public final ModConfigSpec.BooleanValue presetsIntroSeen;
        public final ModConfigSpec.ConfigValue<List<? extends String>> importedPresetCodes;
        /**
         * Compat toggles stored under compat.appleskin. All three default to true.
         */
        public final ModConfigSpec.BooleanValue appleSkinCompatibilityEnabled;
        public final ModConfigSpec.BooleanValue appleSkinShowSolBerryNutrition;
        public final ModConfigSpec.BooleanValue appleSkinHideSaturation;

        public final ModConfigSpec.BooleanValue enableSolBerryFoodTooltip;
        public final ModConfigSpec.BooleanValue requireShiftForFoodTooltip;

        /**
         * Visuals toggles and base placement, defined directly in the visuals table before its
         * first nested subsection.
         */
        public final ModConfigSpec.BooleanValue enableHudCloud;
        public final ModConfigSpec.BooleanValue enableInventoryCloud;
        public final ModConfigSpec.BooleanValue enableHudItems;
        public final ModConfigSpec.BooleanValue enableInventoryItems;
        public final ModConfigSpec.BooleanValue enableModdedInventoryCloud;
        public final ModConfigSpec.BooleanValue showModdedInventoryCloudCloseButton;
        public final ModConfigSpec.ConfigValue<List<? extends String>> moddedInventoryScreenClassHints;
        public final ModConfigSpec.IntValue hudOffsetX;
        public final ModConfigSpec.IntValue hudOffsetY;
        public final ModConfigSpec.IntValue inventoryOffsetX;
        public final ModConfigSpec.IntValue inventoryOffsetY;
        public final ModConfigSpec.DoubleValue hudScale;
        public final ModConfigSpec.DoubleValue inventoryScale;
        public final ModConfigSpec.DoubleValue cloudOpacity;

        /**
         * Category mini-cloud entries from the category_mini_cloud subsection, except
         * inventoryStreakScale, which is defined in streak_layout.
         */
        public final ModConfigSpec.BooleanValue enableCategoryMiniCloud;
        public final ModConfigSpec.IntValue hudCategoryOffsetX;
        public final ModConfigSpec.IntValue hudCategoryOffsetY;
        public final ModConfigSpec.IntValue hudCategoryIconOffsetX;
        public final ModConfigSpec.IntValue hudCategoryIconOffsetY;
        public final ModConfigSpec.IntValue inventoryCategoryOffsetX;
        public final ModConfigSpec.IntValue inventoryCategoryOffsetY;
        public final ModConfigSpec.IntValue inventoryCategoryIconOffsetX;
        public final ModConfigSpec.IntValue inventoryCategoryIconOffsetY;
        public final ModConfigSpec.DoubleValue categoryMiniCloudScale;
        public final ModConfigSpec.DoubleValue categoryMiniCloudSizeMultiplier;
        public final ModConfigSpec.DoubleValue categoryMiniIconSizeMultiplier;
        public final ModConfigSpec.DoubleValue hudCategoryMiniCloudSizeMultiplier;
        public final ModConfigSpec.DoubleValue hudCategoryMiniIconSizeMultiplier;
        public final ModConfigSpec.DoubleValue inventoryCategoryMiniCloudSizeMultiplier;
        public final ModConfigSpec.DoubleValue inventoryCategoryMiniIconSizeMultiplier;
        public final ModConfigSpec.DoubleValue categoryMiniCloudOpacity;
        public final ModConfigSpec.BooleanValue showCategoryMiniCloudBackground;
        public final ModConfigSpec.BooleanValue categoryMiniCloudIdleAnimation;
        public final ModConfigSpec.DoubleValue inventoryStreakScale;

        /**
         * The cloud size multipliers are DoubleValue from defineInRange. The item size multipliers
         * are ConfigValue<Double> built with define and a predicate, so their range lives only in
         * the lambda.
         */
        public final ModConfigSpec.DoubleValue hudCloudSizeMultiplier;
        public final ModConfigSpec.DoubleValue inventoryCloudSizeMultiplier;
        public final ModConfigSpec.ConfigValue<Double> hudItemSizeMultiplier;
        public final ModConfigSpec.ConfigValue<Double> inventoryItemSizeMultiplier;

        /**
         * Icon layout entries from icon_layout. The spacing values are ConfigValue<Integer>
         * checked by a lambda instead of IntValue with a declared range.
         */
        public final ModConfigSpec.IntValue baseHudIconSize;
        public final ModConfigSpec.IntValue hudIconSizeReductionPerExtraItem;
        public final ModConfigSpec.IntValue minHudIconSize;
        public final ModConfigSpec.IntValue baseInventoryIconSize;
        public final ModConfigSpec.IntValue inventoryIconSizeReductionPerExtraItem;
        public final ModConfigSpec.IntValue minInventoryIconSize;
        public final ModConfigSpec.ConfigValue<Integer> baseHudIconSpacing;
        public final ModConfigSpec.ConfigValue<Integer> hudSpacingReductionWhenManyItems;
        public final ModConfigSpec.ConfigValue<Integer> minHudIconSpacing;
        public final ModConfigSpec.ConfigValue<Integer> baseInventoryIconSpacing;
        public final ModConfigSpec.ConfigValue<Integer> inventorySpacingReductionWhenManyItems;
        public final ModConfigSpec.ConfigValue<Integer> minInventoryIconSpacing;
        /**
         * Empty-by-default override lists that accept any String, with no '=' requirement.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> advancedHudIconSizeOverrides;
        public final ModConfigSpec.ConfigValue<List<? extends String>> advancedInventoryIconSizeOverrides;
        public final ModConfigSpec.ConfigValue<List<? extends String>> advancedHudIconSpacingOverrides;
        public final ModConfigSpec.ConfigValue<List<? extends String>> advancedInventoryIconSpacingOverrides;
        /**
         * The fixed spacing, row spacing and item offset values, also checked only by lambdas.
         */
        public final ModConfigSpec.ConfigValue<Integer> hudIconSpacing;
        public final ModConfigSpec.ConfigValue<Integer> inventoryIconSpacing;
        public final ModConfigSpec.ConfigValue<Integer> hudRowSpacing;
        public final ModConfigSpec.ConfigValue<Integer> inventoryRowSpacing;
        public final ModConfigSpec.ConfigValue<Integer> hudItemsXOffset;
        public final ModConfigSpec.ConfigValue<Integer> hudItemsYOffset;
        public final ModConfigSpec.ConfigValue<Integer> inventoryItemsXOffset;
        public final ModConfigSpec.ConfigValue<Integer> inventoryItemsYOffset;
        /**
         * Streak layout offsets and spacing from the streak_layout subsection.
         */
        public final ModConfigSpec.ConfigValue<Integer> inventoryStreakXOffset;
        public final ModConfigSpec.ConfigValue<Integer> inventoryStreakYOffset;
        public final ModConfigSpec.ConfigValue<Integer> inventoryStreakSpacing;
        /**
         * HUD icon sizes picked by item count in six buckets, one, two, three, four, five-or-six
         * and seven-or-eight, which together cover the 0 to 8 range of cravingFoodCount.
         */
        public final ModConfigSpec.IntValue hudIconSizeOne;
        public final ModConfigSpec.IntValue hudIconSizeTwo;
        public final ModConfigSpec.IntValue hudIconSizeThree;
        public final ModConfigSpec.IntValue hudIconSizeFour;
        public final ModConfigSpec.IntValue hudIconSizeFiveOrSix;
        public final ModConfigSpec.IntValue hudIconSizeSevenOrEight;
        /**
         * The inventory counterparts use ConfigValue<Integer> with a 4 to 48 lambda check rather
         * than the 4 to 32 declared range of the HUD set.
         */
        public final ModConfigSpec.ConfigValue<Integer> inventoryIconSizeOne;
        public final ModConfigSpec.ConfigValue<Integer> inventoryIconSizeTwo;
        public final ModConfigSpec.ConfigValue<Integer> inventoryIconSizeThree;
        public final ModConfigSpec.ConfigValue<Integer> inventoryIconSizeFour;
        public final ModConfigSpec.ConfigValue<Integer> inventoryIconSizeFiveOrSix;
        public final ModConfigSpec.ConfigValue<Integer> inventoryIconSizeSevenOrEight;
        /**
         * Anchor entries from hud_cloud_anchor. The key for the first is anchorToHotbar.
         */
        public final ModConfigSpec.BooleanValue anchorHudCloudToHotbar;
        public final ModConfigSpec.BooleanValue respectVanillaHudBars;
        public final ModConfigSpec.BooleanValue moveAboveAirBar;
        public final ModConfigSpec.BooleanValue moveAboveMountBar;
        public final ModConfigSpec.IntValue extraYOffsetWhenBarsVisible;

        /**
         * Particle entries from craving_particles. The ids are plain strings with no registry
         * check.
         */
        public final ModConfigSpec.BooleanValue desiredFoodParticlesEnabled;
        public final ModConfigSpec.EnumValue<DesiredFoodParticleStyle> desiredFoodParticleStyle;
        public final ModConfigSpec.ConfigValue<String> cravingFoodParticle;
        public final ModConfigSpec.ConfigValue<String> quotaCompleteParticle;
        public final ModConfigSpec.ConfigValue<String> streakBonusParticle;
        public final ModConfigSpec.ConfigValue<String> categoryCravingParticle;
        public final ModConfigSpec.IntValue particlesForSingleDesiredFood;
        public final ModConfigSpec.IntValue particlesForCompletedQuota;
        public final ModConfigSpec.IntValue particlesForStreakBonus;
        public final ModConfigSpec.DoubleValue desiredFoodParticleRadius;

        /**
         * HUD and general animation entries, spread over the hud_animations, animations and
         * eating_icon_animation subsections.
         */
        public final ModConfigSpec.BooleanValue hudAnimationsEnabled;
        public final ModConfigSpec.BooleanValue hudIdleAnimationEnabled;
        public final ModConfigSpec.DoubleValue hudIdleMoveAmountX;
        public final ModConfigSpec.DoubleValue hudIdleMoveAmountY;
        public final ModConfigSpec.DoubleValue hudIdleSpeed;
        public final ModConfigSpec.BooleanValue hudIconDisappearAnimationEnabled;
        public final ModConfigSpec.IntValue hudIconDisappearDurationTicks;
        public final ModConfigSpec.BooleanValue hudSmoothRelayoutEnabled;
        public final ModConfigSpec.IntValue hudRelayoutDurationTicks;
        public final ModConfigSpec.BooleanValue hudCloudDisappearAnimationEnabled;
        public final ModConfigSpec.IntValue hudCloudDisappearDurationTicks;
        public final ModConfigSpec.BooleanValue animationUseEaseInOut;
        public final ModConfigSpec.BooleanValue animationUseSmoothSinCosMotion;
        public final ModConfigSpec.BooleanValue eatingIconAnimationEnabled;
        public final ModConfigSpec.BooleanValue eatingIconShakeEnabled;
        public final ModConfigSpec.DoubleValue eatingIconBaseShakeAmplitude;
        public final ModConfigSpec.DoubleValue eatingIconFinalShakeAmplitude;
        public final ModConfigSpec.DoubleValue eatingIconBaseShakeSpeed;
        public final ModConfigSpec.DoubleValue eatingIconFinalShakeSpeed;
        public final ModConfigSpec.BooleanValue eatingIconAllowScalePulse;
        public final ModConfigSpec.DoubleValue eatingIconScalePulseAmount;
        public final ModConfigSpec.BooleanValue eatingIconApplyToHudCloud;
        public final ModConfigSpec.BooleanValue eatingIconApplyToInventoryCloud;

        /**
         * Craving sound entries, defined in sounds.craving_sounds.
         */
        public final ModConfigSpec.BooleanValue desiredFoodSoundsEnabled;
        public final ModConfigSpec.BooleanValue quotaCompleteSoundEnabled;
        public final ModConfigSpec.BooleanValue streakBonusSoundEnabled;
        public final ModConfigSpec.EnumValue<DesiredFoodSoundStyle> desiredFoodSoundStyle;
        public final ModConfigSpec.DoubleValue desiredFoodSoundVolume;
        public final ModConfigSpec.DoubleValue desiredFoodSoundPitch;

        /**
         * Checkmark entries. The sound ones are defined in sounds.checkmark_animation and the
         * flight and timing ones in visuals.checkmark_animation, two tables that share a name but
         * sit under different parents.
         */
        public final ModConfigSpec.BooleanValue checkmarkAnimationSoundEnabled;
        public final ModConfigSpec.ConfigValue<String> checkmarkAnimationSound;
        public final ModConfigSpec.ConfigValue<String> finalCheckmarkSound;
        public final ModConfigSpec.ConfigValue<String> quotaCompleteSound;
        public final ModConfigSpec.ConfigValue<String> streakBonusSound;
        public final ModConfigSpec.ConfigValue<String> categoryCravingSound;
        public final ModConfigSpec.DoubleValue checkmarkAnimationSoundVolume;
        public final ModConfigSpec.DoubleValue finalCheckmarkSoundVolume;
        public final ModConfigSpec.DoubleValue checkmarkAnimationSoundPitch;
        public final ModConfigSpec.DoubleValue checkmarkAnimationDelaySeconds;
        public final ModConfigSpec.DoubleValue checkmarkFlyDurationSeconds;
        public final ModConfigSpec.BooleanValue accelerateConsecutiveCheckmarks;
        public final ModConfigSpec.DoubleValue flyDurationReductionPerCheckmark;
        public final ModConfigSpec.DoubleValue minFlyDurationSeconds;
        public final ModConfigSpec.DoubleValue delayReductionPerCheckmark;
        public final ModConfigSpec.DoubleValue minDelayBetweenCheckmarksSeconds;
        public final ModConfigSpec.DoubleValue consecutiveResetSeconds;
        public final ModConfigSpec.BooleanValue checkmarkAnimationVisualEnabled;
        public final ModConfigSpec.BooleanValue checkmarkFlyInFromOffscreen;
        public final ModConfigSpec.BooleanValue checkmarkUseDifferentDirections;
        public final ModConfigSpec.BooleanValue checkmarkShakeCloudOnLanding;
        public final ModConfigSpec.BooleanValue checkmarkLandingParticlesEnabled;
        /**
         * Final checkmark entries from visuals.final_checkmark. The two trail lengths are ranged
         * separately and never compared.
         */
        public final ModConfigSpec.BooleanValue finalCheckmarkEnabled;
        public final ModConfigSpec.BooleanValue finalCheckmarkRandomDirection;
        public final ModConfigSpec.DoubleValue finalCheckmarkFlyDurationSeconds;
        public final ModConfigSpec.DoubleValue finalCheckmarkHoldSeconds;
        public final ModConfigSpec.DoubleValue finalCheckmarkFadeOutSeconds;
        public final ModConfigSpec.BooleanValue finalCheckmarkCoverWholeCloud;
        public final ModConfigSpec.DoubleValue finalCheckmarkShakeStrength;
        public final ModConfigSpec.BooleanValue finalCheckmarkTrailEnabled;
        public final ModConfigSpec.DoubleValue finalCheckmarkTrailMultiplier;
        public final ModConfigSpec.IntValue finalCheckmarkMinTrailLength;
        public final ModConfigSpec.IntValue finalCheckmarkMaxTrailLength;
        public final ModConfigSpec.DoubleValue finalCheckmarkTrailFadeStrength;

        /**
         * Defines every client entry in TOML order, using the same translation, push, define and
         * pop pattern as Server. visuals stays open across many nested subsections and is closed
         * only near the end, so each nested push needs its own pop before the next sibling starts.
         */
        Client(ModConfigSpec.Builder b) {
            // Opens presets_ui_state. These entries hold values the client records, next to
            // settings a player would edit.
            b.translation("spice_of_life_berry.config.category.presets_ui_state").push("presets_ui_state");
            // Defaults to builtin:normal_food_only and is stored as a plain string with no
            // validator.
            this.lastAppliedPresetId = b
                    .translation("spice_of_life_berry.config.option.last_applied_preset_id")
                    .define("lastAppliedPresetId", "builtin:normal_food_only");
            this.presetsIntroSeen = b
                    .translation("spice_of_life_berry.config.option.presets_intro_seen")
                    .define("presetsIntroSeen", false);
            // The element check rejects blank or whitespace-only strings as well as non-strings,
            // so only non-blank codes pass validation.
            this.importedPresetCodes = b
                    .translation("spice_of_life_berry.config.option.imported_preset_codes")
                    .defineListAllowEmpty(
                            "importedPresetCodes",
                            List.of(),
                            o -> o instanceof String s && !s.isBlank()
                    );
            b.pop();

            // The dotted name adds two path levels, compat and then appleskin, which is why the
            // matching close further down pops two.
            b.translation("spice_of_life_berry.config.category.compat_appleskin").push("compat.appleskin");
            this.appleSkinCompatibilityEnabled = b
                    .translation("spice_of_life_berry.config.option.appleskin_compatibility_enabled")
                    .define("compatibilityEnabled", true);
            this.appleSkinShowSolBerryNutrition = b
                    .translation("spice_of_life_berry.config.option.appleskin_show_solberry_nutrition")
                    .define("showSolBerryNutrition", true);
            this.appleSkinHideSaturation = b
                    .translation("spice_of_life_berry.config.option.appleskin_hide_saturation")
                    .define("hideSaturation", true);
            // pop(2) removes both levels that the dotted push added. A single pop would leave
            // compat open, and solberry_tooltip would be nested inside it.
            b.pop(2);

            // Opens solberry_tooltip. Both of its entries default to true.
            b.translation("spice_of_life_berry.config.category.solberry_tooltip").push("solberry_tooltip");
            this.enableSolBerryFoodTooltip = b
                    .translation("spice_of_life_berry.config.option.enable_solberry_food_tooltip")
                    .define("enableSolBerryFoodTooltip", true);
            this.requireShiftForFoodTooltip = b
                    .translation("spice_of_life_berry.config.option.require_shift_for_food_tooltip")
                    .define("requireShiftForFoodTooltip", true);
            b.pop();

            // Opens visuals, which stays open through category_mini_cloud, cloud_size,
            // icon_layout, streak_layout, hud_cloud_anchor, hud_animations, animations,
            // eating_icon_animation, craving_particles, checkmark_animation and final_checkmark.
            b.translation("spice_of_life_berry.config.category.visuals").push("visuals");
            this.enableHudCloud = b
                    .translation("spice_of_life_berry.config.option.enable_hud_cloud")
                    .define("enableHudCloud", true);
            this.enableInventoryCloud = b
                    .translation("spice_of_life_berry.config.option.enable_inventory_cloud")
                    .define("enableInventoryCloud", true);
            this.enableHudItems = b
                    .translation("spice_of_life_berry.config.option.enable_hud_items")
                    .define("enableHudItems", true);
            this.enableInventoryItems = b
                    .translation("spice_of_life_berry.config.option.enable_inventory_items")
                    .define("enableInventoryItems", true);
            // The modded-screen cloud and its close button both default to true.
            this.enableModdedInventoryCloud = b
                    .translation("spice_of_life_berry.config.option.enable_modded_inventory_cloud")
                    .define("enableModdedInventoryCloud", true);
            this.showModdedInventoryCloudCloseButton = b
                    .translation("spice_of_life_berry.config.option.show_modded_inventory_cloud_close_button")
                    .define("showModdedInventoryCloudCloseButton", true);
            // Defaults to two lowercase hints, and the check rejects blank strings. Each hint is
            // stored as a plain string.
            this.moddedInventoryScreenClassHints = b
                    .translation("spice_of_life_berry.config.option.modded_inventory_screen_class_hints")
                    .defineListAllowEmpty(
                            "moddedInventoryScreenClassHints",
                            List.of(
                                    "curios",
                                    "inventorio"
                            ),
                            o -> o instanceof String value && !value.isBlank()
                    );
            // The HUD offsets default to 6 and -24 and the inventory offsets to 0 and -21. All
            // four accept -10000 to 10000.
            this.hudOffsetX = b
                    .translation("spice_of_life_berry.config.option.hud_offset_x")
                    .defineInRange("hudOffsetX", 6, -10000, 10000);
            this.hudOffsetY = b
                    .translation("spice_of_life_berry.config.option.hud_offset_y")
                    .defineInRange("hudOffsetY", -24, -10000, 10000);
            this.inventoryOffsetX = b
                    .translation("spice_of_life_berry.config.option.inventory_offset_x")
                    .defineInRange("inventoryOffsetX", 0, -10000, 10000);
            this.inventoryOffsetY = b
                    .translation("spice_of_life_berry.config.option.inventory_offset_y")
                    .defineInRange("inventoryOffsetY", -21, -10000, 10000);
            // Both scales default to 0.85 on a range of 0.25 to 4.0.
            this.hudScale = b
                    .translation("spice_of_life_berry.config.option.hud_scale")
                    .defineInRange("hudScale", 0.85D, 0.25D, 4.0D);
            this.inventoryScale = b
                    .translation("spice_of_life_berry.config.option.inventory_scale")
                    .defineInRange("inventoryScale", 0.85D, 0.25D, 4.0D);
            // Limited to 0 to 1 and defaulting to 1.0, the top of the range.
            this.cloudOpacity = b
                    .translation("spice_of_life_berry.config.option.cloud_opacity")
                    .defineInRange("cloudOpacity", 1.0D, 0.0D, 1.0D);
            // Opens category_mini_cloud, nested in visuals.
            b.translation("spice_of_life_berry.config.category.category_mini_cloud").push("category_mini_cloud");
            this.enableCategoryMiniCloud = b
                    .translation("spice_of_life_berry.config.option.enable_category_mini_cloud")
                    .define("enableCategoryMiniCloud", true);
            // The HUD cloud and icon offsets default to -10, -1, -3 and 5. All accept -10000 to
            // 10000.
            this.hudCategoryOffsetX = b
                    .translation("spice_of_life_berry.config.option.hud_category_offset_x")
                    .defineInRange("hudCategoryOffsetX", -10, -10000, 10000);
            this.hudCategoryOffsetY = b
                    .translation("spice_of_life_berry.config.option.hud_category_offset_y")
                    .defineInRange("hudCategoryOffsetY", -1, -10000, 10000);
            this.hudCategoryIconOffsetX = b
                    .translation("spice_of_life_berry.config.option.hud_category_icon_offset_x")
                    .defineInRange("hudCategoryIconOffsetX", -3, -10000, 10000);
            this.hudCategoryIconOffsetY = b
                    .translation("spice_of_life_berry.config.option.hud_category_icon_offset_y")
                    .defineInRange("hudCategoryIconOffsetY", 5, -10000, 10000);
            // The inventory offsets default to -25, 4, -18 and 10, on the same wide range.
            this.inventoryCategoryOffsetX = b
                    .translation("spice_of_life_berry.config.option.inventory_category_offset_x")
                    .defineInRange("inventoryCategoryOffsetX", -25, -10000, 10000);
            this.inventoryCategoryOffsetY = b
                    .translation("spice_of_life_berry.config.option.inventory_category_offset_y")
                    .defineInRange("inventoryCategoryOffsetY", 4, -10000, 10000);
            this.inventoryCategoryIconOffsetX = b
                    .translation("spice_of_life_berry.config.option.inventory_category_icon_offset_x")
                    .defineInRange("inventoryCategoryIconOffsetX", -18, -10000, 10000);
            this.inventoryCategoryIconOffsetY = b
                    .translation("spice_of_life_berry.config.option.inventory_category_icon_offset_y")
                    .defineInRange("inventoryCategoryIconOffsetY", 10, -10000, 10000);
            // The general scale and size multipliers are ranged 0.05 to 20. The 0.05 floor keeps
            // each of them above zero.
            this.categoryMiniCloudScale = b
                    .translation("spice_of_life_berry.config.option.category_mini_cloud_scale")
                    .defineInRange("categoryMiniCloudScale", 1.0D, 0.05D, 20.0D);
            this.categoryMiniCloudSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.category_mini_cloud_size_multiplier")
                    .defineInRange("categoryMiniCloudSizeMultiplier", 1.0D, 0.05D, 20.0D);
            this.categoryMiniIconSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.category_mini_icon_size_multiplier")
                    .defineInRange("categoryMiniIconSizeMultiplier", 0.75D, 0.05D, 20.0D);
            // The HUD and inventory specific multipliers have fractional defaults and share the
            // 0.05 to 20 range.
            this.hudCategoryMiniCloudSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.hud_category_mini_cloud_size_multiplier")
                    .defineInRange("hudCategoryMiniCloudSizeMultiplier", 0.9198519888991677D, 0.05D, 20.0D);
            this.hudCategoryMiniIconSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.hud_category_mini_icon_size_multiplier")
                    .defineInRange("hudCategoryMiniIconSizeMultiplier", 0.6531544865864941D, 0.05D, 20.0D);
            this.inventoryCategoryMiniCloudSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.inventory_category_mini_cloud_size_multiplier")
                    .defineInRange("inventoryCategoryMiniCloudSizeMultiplier", 1.2838575393154485D, 0.05D, 20.0D);
            this.inventoryCategoryMiniIconSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.inventory_category_mini_icon_size_multiplier")
                    .defineInRange("inventoryCategoryMiniIconSizeMultiplier", 1.010481036077706D, 0.05D, 20.0D);
            // Limited to 0 to 1 and defaulting to 1.0.
            this.categoryMiniCloudOpacity = b
                    .translation("spice_of_life_berry.config.option.category_mini_cloud_opacity")
                    .defineInRange("categoryMiniCloudOpacity", 1.0D, 0.0D, 1.0D);
            this.showCategoryMiniCloudBackground = b
                    .translation("spice_of_life_berry.config.option.show_category_mini_cloud_background")
                    .define("showCategoryMiniCloudBackground", true);
            this.categoryMiniCloudIdleAnimation = b
                    .translation("spice_of_life_berry.config.option.category_mini_cloud_idle_animation")
                    .define("categoryMiniCloudIdleAnimation", true);
            // Closes category_mini_cloud and returns to visuals, so cloud_size becomes a sibling
            // rather than a child.
            b.pop();
            // Opens cloud_size, which holds two multipliers ranged 0.05 to 20.
            b.translation("spice_of_life_berry.config.category.cloud_size").push("cloud_size");
            this.hudCloudSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.hud_cloud_size_multiplier")
                    .defineInRange("hudCloudSizeMultiplier", 1.0D, 0.05D, 20.0D);
            this.inventoryCloudSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.inventory_cloud_size_multiplier")
                    .defineInRange("inventoryCloudSizeMultiplier", 1.0D, 0.05D, 20.0D);
            b.pop();
            // Opens icon_layout, the largest visuals subsection.
            b.translation("spice_of_life_berry.config.category.icon_layout").push("icon_layout");
            // The predicate accepts any Number from 0.05 to 20.0 inclusive. A value outside it, or
            // a non-number, fails validation and the spec restores the 1.0 default.
            this.hudItemSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.hud_item_size_multiplier")
                    .define("hudItemSizeMultiplier", 1.0D, o -> o instanceof Number n && n.doubleValue() >= 0.05D && n.doubleValue() <= 20.0D);

            // Same predicate and default as the HUD item size multiplier.
            this.inventoryItemSizeMultiplier = b
                    .translation("spice_of_life_berry.config.option.inventory_item_size_multiplier")
                    .define("inventoryItemSizeMultiplier", 1.0D, o -> o instanceof Number n && n.doubleValue() >= 0.05D && n.doubleValue() <= 20.0D);

            // HUD defaults are base 13, reduction 3 and minimum 7. Each is ranged on its own, so a
            // minimum above the base is not rejected.
            this.baseHudIconSize = b
                    .translation("spice_of_life_berry.config.option.base_hud_icon_size")
                    .defineInRange("baseHudIconSize", 13, 1, 64);
            this.hudIconSizeReductionPerExtraItem = b
                    .translation("spice_of_life_berry.config.option.hud_icon_size_reduction_per_extra_item")
                    .defineInRange("hudIconSizeReductionPerExtraItem", 3, 0, 32);
            this.minHudIconSize = b
                    .translation("spice_of_life_berry.config.option.min_hud_icon_size")
                    .defineInRange("minHudIconSize", 7, 1, 64);
            // Inventory defaults are base 20, reduction 1 and minimum 12, with the same separate
            // ranges as the HUD trio.
            this.baseInventoryIconSize = b
                    .translation("spice_of_life_berry.config.option.base_inventory_icon_size")
                    .defineInRange("baseInventoryIconSize", 20, 1, 64);
            this.inventoryIconSizeReductionPerExtraItem = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_size_reduction_per_extra_item")
                    .defineInRange("inventoryIconSizeReductionPerExtraItem", 1, 0, 32);
            this.minInventoryIconSize = b
                    .translation("spice_of_life_berry.config.option.min_inventory_icon_size")
                    .defineInRange("minInventoryIconSize", 12, 1, 64);
            // The spacing checks allow values down to -8, so a negative spacing is a legal
            // setting. The reductions are limited to 0 to 32.
            this.baseHudIconSpacing = b
                    .translation("spice_of_life_berry.config.option.base_hud_icon_spacing")
                    .define("baseHudIconSpacing", 1, o -> o instanceof Integer i && i >= -8 && i <= 64);
            this.hudSpacingReductionWhenManyItems = b
                    .translation("spice_of_life_berry.config.option.hud_spacing_reduction_when_many_items")
                    .define("hudSpacingReductionWhenManyItems", 1, o -> o instanceof Integer i && i >= 0 && i <= 32);
            // Both minimum spacings default to -2, below their bases of 1 for the HUD and 2 for
            // the inventory.
            this.minHudIconSpacing = b
                    .translation("spice_of_life_berry.config.option.min_hud_icon_spacing")
                    .define("minHudIconSpacing", -2, o -> o instanceof Integer i && i >= -8 && i <= 64);
            this.baseInventoryIconSpacing = b
                    .translation("spice_of_life_berry.config.option.base_inventory_icon_spacing")
                    .define("baseInventoryIconSpacing", 2, o -> o instanceof Integer i && i >= -8 && i <= 64);
            this.inventorySpacingReductionWhenManyItems = b
                    .translation("spice_of_life_berry.config.option.inventory_spacing_reduction_when_many_items")
                    .define("inventorySpacingReductionWhenManyItems", 1, o -> o instanceof Integer i && i >= 0 && i <= 32);
            this.minInventoryIconSpacing = b
                    .translation("spice_of_life_berry.config.option.min_inventory_icon_spacing")
                    .define("minInventoryIconSpacing", -2, o -> o instanceof Integer i && i >= -8 && i <= 64);
            // The four advanced override lists default to empty and accept any String element.
            this.advancedHudIconSizeOverrides = b
                    .translation("spice_of_life_berry.config.option.advanced_hud_icon_size_overrides")
                    .defineListAllowEmpty("advancedHudIconSizeOverrides", List.of(), o -> o instanceof String);
            this.advancedInventoryIconSizeOverrides = b
                    .translation("spice_of_life_berry.config.option.advanced_inventory_icon_size_overrides")
                    .defineListAllowEmpty("advancedInventoryIconSizeOverrides", List.of(), o -> o instanceof String);
            this.advancedHudIconSpacingOverrides = b
                    .translation("spice_of_life_berry.config.option.advanced_hud_icon_spacing_overrides")
                    .defineListAllowEmpty("advancedHudIconSpacingOverrides", List.of(), o -> o instanceof String);
            this.advancedInventoryIconSpacingOverrides = b
                    .translation("spice_of_life_berry.config.option.advanced_inventory_icon_spacing_overrides")
                    .defineListAllowEmpty("advancedInventoryIconSpacingOverrides", List.of(), o -> o instanceof String);
            // Defaults to -2 with an upper bound of 32, narrower than the 64 allowed for
            // baseHudIconSpacing.
            this.hudIconSpacing = b
                    .translation("spice_of_life_berry.config.option.hud_icon_spacing")
                    .define("hudIconSpacing", -2, o -> o instanceof Integer i && i >= -8 && i <= 32);

            // Defaults to 0 on the same -8 to 32 range.
            this.inventoryIconSpacing = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_spacing")
                    .define("inventoryIconSpacing", 0, o -> o instanceof Integer i && i >= -8 && i <= 32);

            // Both row spacings default to -3 on a range of -8 to 32.
            this.hudRowSpacing = b
                    .translation("spice_of_life_berry.config.option.hud_row_spacing")
                    .define("hudRowSpacing", -3, o -> o instanceof Integer i && i >= -8 && i <= 32);

            this.inventoryRowSpacing = b
                    .translation("spice_of_life_berry.config.option.inventory_row_spacing")
                    .define("inventoryRowSpacing", -3, o -> o instanceof Integer i && i >= -8 && i <= 32);

            // The item offsets default to -1 and 1 for the HUD and -1 and -1 for the inventory,
            // each checked against -10000 to 10000.
            this.hudItemsXOffset = b
                    .translation("spice_of_life_berry.config.option.hud_items_x_offset")
                    .define("hudItemsXOffset", -1, o -> o instanceof Integer i && i >= -10000 && i <= 10000);

            this.hudItemsYOffset = b
                    .translation("spice_of_life_berry.config.option.hud_items_y_offset")
                    .define("hudItemsYOffset", 1, o -> o instanceof Integer i && i >= -10000 && i <= 10000);

            this.inventoryItemsXOffset = b
                    .translation("spice_of_life_berry.config.option.inventory_items_x_offset")
                    .define("inventoryItemsXOffset", -1, o -> o instanceof Integer i && i >= -10000 && i <= 10000);

            this.inventoryItemsYOffset = b
                    .translation("spice_of_life_berry.config.option.inventory_items_y_offset")
                    .define("inventoryItemsYOffset", -1, o -> o instanceof Integer i && i >= -10000 && i <= 10000);
            // Closes icon_layout. Without it, streak_layout would nest inside icon_layout.
            b.pop();
            // Opens streak_layout, nested in visuals.
            b.translation("spice_of_life_berry.config.category.streak_layout").push("streak_layout");
            this.inventoryStreakXOffset = b
                    .translation("spice_of_life_berry.config.option.inventory_streak_x_offset")
                    .define("inventoryStreakXOffset", 0, o -> o instanceof Integer i && i >= -10000 && i <= 10000);
            this.inventoryStreakYOffset = b
                    .translation("spice_of_life_berry.config.option.inventory_streak_y_offset")
                    .define("inventoryStreakYOffset", 0, o -> o instanceof Integer i && i >= -10000 && i <= 10000);
            // Spacing is checked against -4 to 24, a tighter range than the other spacing values.
            this.inventoryStreakSpacing = b
                    .translation("spice_of_life_berry.config.option.inventory_streak_spacing")
                    .define("inventoryStreakSpacing", 3, o -> o instanceof Integer i && i >= -4 && i <= 24);
            // Ranged 0.05 to 20 like the other scale multipliers, with a fractional default.
            this.inventoryStreakScale = b
                    .translation("spice_of_life_berry.config.option.inventory_streak_scale")
                    .defineInRange("inventoryStreakScale", 0.7395189639222941D, 0.05D, 20.0D);
            // Closes streak_layout, so the icon size buckets that follow are defined directly in
            // visuals.
            b.pop();
            // The six HUD size buckets default to 14, 13, 12, 11, 9 and 8, each ranged 4 to 32.
            // The falling order is not enforced.
            this.hudIconSizeOne = b
                    .translation("spice_of_life_berry.config.option.hud_icon_size_one")
                    .defineInRange("hudIconSizeOne", 14, 4, 32);
            this.hudIconSizeTwo = b
                    .translation("spice_of_life_berry.config.option.hud_icon_size_two")
                    .defineInRange("hudIconSizeTwo", 13, 4, 32);
            this.hudIconSizeThree = b
                    .translation("spice_of_life_berry.config.option.hud_icon_size_three")
                    .defineInRange("hudIconSizeThree", 12, 4, 32);
            this.hudIconSizeFour = b
                    .translation("spice_of_life_berry.config.option.hud_icon_size_four")
                    .defineInRange("hudIconSizeFour", 11, 4, 32);
            this.hudIconSizeFiveOrSix = b
                    .translation("spice_of_life_berry.config.option.hud_icon_size_five_or_six")
                    .defineInRange("hudIconSizeFiveOrSix", 9, 4, 32);
            this.hudIconSizeSevenOrEight = b
                    .translation("spice_of_life_berry.config.option.hud_icon_size_seven_or_eight")
                    .defineInRange("hudIconSizeSevenOrEight", 8, 4, 32);

            // The inventory size buckets default to 18, 18, 17, 16, 14 and 12. They are checked by
            // lambda against 4 to 48.
            this.inventoryIconSizeOne = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_size_one")
                    .define("inventoryIconSizeOne", 18, o -> o instanceof Integer i && i >= 4 && i <= 48);

            this.inventoryIconSizeTwo = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_size_two")
                    .define("inventoryIconSizeTwo", 18, o -> o instanceof Integer i && i >= 4 && i <= 48);

            this.inventoryIconSizeThree = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_size_three")
                    .define("inventoryIconSizeThree", 17, o -> o instanceof Integer i && i >= 4 && i <= 48);

            this.inventoryIconSizeFour = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_size_four")
                    .define("inventoryIconSizeFour", 16, o -> o instanceof Integer i && i >= 4 && i <= 48);

            this.inventoryIconSizeFiveOrSix = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_size_five_or_six")
                    .define("inventoryIconSizeFiveOrSix", 14, o -> o instanceof Integer i && i >= 4 && i <= 48);

            this.inventoryIconSizeSevenOrEight = b
                    .translation("spice_of_life_berry.config.option.inventory_icon_size_seven_or_eight")
                    .define("inventoryIconSizeSevenOrEight", 12, o -> o instanceof Integer i && i >= 4 && i <= 48);

            // Opens hud_cloud_anchor. Its four booleans all default to true.
            b.translation("spice_of_life_berry.config.category.hud_cloud_anchor").push("hud_cloud_anchor");
            this.anchorHudCloudToHotbar = b
                    .translation("spice_of_life_berry.config.option.anchor_hud_cloud_to_hotbar")
                    .define("anchorToHotbar", true);
            this.respectVanillaHudBars = b
                    .translation("spice_of_life_berry.config.option.respect_vanilla_hud_bars")
                    .define("respectVanillaHudBars", true);
            this.moveAboveAirBar = b
                    .translation("spice_of_life_berry.config.option.move_above_air_bar")
                    .define("moveAboveAirBar", true);
            this.moveAboveMountBar = b
                    .translation("spice_of_life_berry.config.option.move_above_mount_bar")
                    .define("moveAboveMountBar", true);
            // An integer from 0 to 64, defaulting to 8.
            this.extraYOffsetWhenBarsVisible = b
                    .translation("spice_of_life_berry.config.option.extra_y_offset_when_bars_visible")
                    .defineInRange("extraYOffsetWhenBarsVisible", 8, 0, 64);
            b.pop();

            // Opens hud_animations. Its own key enabled is distinct from the enabled keys of other
            // visuals subsections.
            b.translation("spice_of_life_berry.config.category.hud_animations").push("hud_animations");
            this.hudAnimationsEnabled = b
                    .translation("spice_of_life_berry.config.option.hud_animations_enabled")
                    .define("enabled", true);
            this.hudIdleAnimationEnabled = b
                    .translation("spice_of_life_berry.config.option.hud_idle_animation_enabled")
                    .define("idleAnimationEnabled", true);
            // The idle movement amounts default to 0.50 and 0.75, each ranged 0 to 8. The speed
            // defaults to 0.10 on a range of 0 to 4.
            this.hudIdleMoveAmountX = b
                    .translation("spice_of_life_berry.config.option.hud_idle_move_amount_x")
                    .defineInRange("idleMoveAmountX", 0.50D, 0.0D, 8.0D);
            this.hudIdleMoveAmountY = b
                    .translation("spice_of_life_berry.config.option.hud_idle_move_amount_y")
                    .defineInRange("idleMoveAmountY", 0.75D, 0.0D, 8.0D);
            this.hudIdleSpeed = b
                    .translation("spice_of_life_berry.config.option.hud_idle_speed")
                    .defineInRange("idleSpeed", 0.10D, 0.0D, 4.0D);
            this.hudIconDisappearAnimationEnabled = b
                    .translation("spice_of_life_berry.config.option.hud_icon_disappear_animation_enabled")
                    .define("iconDisappearAnimationEnabled", true);
            // Defaults to 8 ticks, 0.4 s at 20 ticks per second. A value of 0 is allowed.
            this.hudIconDisappearDurationTicks = b
                    .translation("spice_of_life_berry.config.option.hud_icon_disappear_duration_ticks")
                    .defineInRange("iconDisappearDurationTicks", 8, 0, 80);
            this.hudSmoothRelayoutEnabled = b
                    .translation("spice_of_life_berry.config.option.hud_smooth_relayout_enabled")
                    .define("smoothRelayoutEnabled", true);
            // Also defaults to 8 ticks, on the same 0 to 80 range.
            this.hudRelayoutDurationTicks = b
                    .translation("spice_of_life_berry.config.option.hud_relayout_duration_ticks")
                    .defineInRange("relayoutDurationTicks", 8, 0, 80);
            this.hudCloudDisappearAnimationEnabled = b
                    .translation("spice_of_life_berry.config.option.hud_cloud_disappear_animation_enabled")
                    .define("cloudDisappearAnimationEnabled", true);
            // Defaults to 10 ticks, half a second, with a wider upper bound of 100.
            this.hudCloudDisappearDurationTicks = b
                    .translation("spice_of_life_berry.config.option.hud_cloud_disappear_duration_ticks")
                    .defineInRange("cloudDisappearDurationTicks", 10, 0, 100);
            b.pop();

            // Opens animations, which holds two easing flags.
            b.translation("spice_of_life_berry.config.category.animations").push("animations");
            this.animationUseEaseInOut = b
                    .translation("spice_of_life_berry.config.option.animation_use_ease_in_out")
                    .define("useEaseInOut", true);
            this.animationUseSmoothSinCosMotion = b
                    .translation("spice_of_life_berry.config.option.animation_use_smooth_sin_cos_motion")
                    .define("useSmoothSinCosMotion", true);
            b.pop();
            // Opens eating_icon_animation. Its keys are descriptive names such as
            // shakeWhileEatingCravingFood and allowSlightScalePulse.
            b.translation("spice_of_life_berry.config.category.eating_icon_animation").push("eating_icon_animation");
            this.eatingIconAnimationEnabled = b
                    .translation("spice_of_life_berry.config.option.eating_icon_animation_enabled")
                    .define("enabled", true);
            this.eatingIconShakeEnabled = b
                    .translation("spice_of_life_berry.config.option.eating_icon_shake_enabled")
                    .define("shakeWhileEatingCravingFood", true);
            // The base and final amplitudes default to 0.35 and 0.85, each ranged 0 to 8.
            this.eatingIconBaseShakeAmplitude = b
                    .translation("spice_of_life_berry.config.option.eating_icon_base_shake_amplitude")
                    .defineInRange("baseShakeAmplitude", 0.35D, 0.0D, 8.0D);
            this.eatingIconFinalShakeAmplitude = b
                    .translation("spice_of_life_berry.config.option.eating_icon_final_shake_amplitude")
                    .defineInRange("finalShakeAmplitude", 0.85D, 0.0D, 8.0D);
            // The base speed defaults to 2.0 with a cap of 16, and the final speed to 4.0 with a
            // cap of 24.
            this.eatingIconBaseShakeSpeed = b
                    .translation("spice_of_life_berry.config.option.eating_icon_base_shake_speed")
                    .defineInRange("baseShakeSpeed", 2.0D, 0.0D, 16.0D);
            this.eatingIconFinalShakeSpeed = b
                    .translation("spice_of_life_berry.config.option.eating_icon_final_shake_speed")
                    .defineInRange("finalShakeSpeed", 4.0D, 0.0D, 24.0D);
            this.eatingIconAllowScalePulse = b
                    .translation("spice_of_life_berry.config.option.eating_icon_allow_scale_pulse")
                    .define("allowSlightScalePulse", true);
            // Defaults to 0.05 and is capped at 0.35.
            this.eatingIconScalePulseAmount = b
                    .translation("spice_of_life_berry.config.option.eating_icon_scale_pulse_amount")
                    .defineInRange("scalePulseAmount", 0.05D, 0.0D, 0.35D);
            // The HUD and inventory flags both default to true and are stored separately.
            this.eatingIconApplyToHudCloud = b
                    .translation("spice_of_life_berry.config.option.eating_icon_apply_to_hud_cloud")
                    .define("applyToHudCloud", true);
            this.eatingIconApplyToInventoryCloud = b
                    .translation("spice_of_life_berry.config.option.eating_icon_apply_to_inventory_cloud")
                    .define("applyToInventoryCloud", true);
            b.pop();

            // Opens craving_particles, nested in visuals.
            b.translation("spice_of_life_berry.config.category.craving_particles").push("craving_particles");
            this.desiredFoodParticlesEnabled = b
                    .translation("spice_of_life_berry.config.option.craving_particles_enabled")
                    .define("enabled", true);
            // Defaults to random_safe. The four particle id entries below are stored whatever
            // style is chosen.
            this.desiredFoodParticleStyle = b
                    .translation("spice_of_life_berry.config.option.craving_particle_style")
                    .defineEnum("particleStyle", DesiredFoodParticleStyle.random_safe);
            // The four particle ids default to vanilla ids and are plain strings. The spec does
            // not check that a particle with that id exists.
            this.cravingFoodParticle = b
                    .translation("spice_of_life_berry.config.option.craving_food_particle")
                    .define("cravingFoodParticle", "minecraft:happy_villager");
            this.quotaCompleteParticle = b
                    .translation("spice_of_life_berry.config.option.quota_complete_particle")
                    .define("quotaCompleteParticle", "minecraft:heart");
            this.streakBonusParticle = b
                    .translation("spice_of_life_berry.config.option.streak_bonus_particle")
                    .define("streakBonusParticle", "minecraft:glow");
            this.categoryCravingParticle = b
                    .translation("spice_of_life_berry.config.option.category_craving_particle")
                    .define("categoryCravingParticle", "minecraft:composter");
            // Counts default to 5, 14 and 18. The single-food count is capped at 64 and the other
            // two at 128.
            this.particlesForSingleDesiredFood = b
                    .translation("spice_of_life_berry.config.option.particles_for_single_craving_food")
                    .defineInRange("particlesForSingleCravingFood", 5, 0, 64);
            this.particlesForCompletedQuota = b
                    .translation("spice_of_life_berry.config.option.particles_for_completed_quota")
                    .defineInRange("particlesForCompletedQuota", 14, 0, 128);
            this.particlesForStreakBonus = b
                    .translation("spice_of_life_berry.config.option.particles_for_streak_bonus")
                    .defineInRange("particlesForStreakBonus", 18, 0, 128);
            // Defaults to 0.60, with a floor of 0.1 and a cap of 4.0.
            this.desiredFoodParticleRadius = b
                    .translation("spice_of_life_berry.config.option.craving_particle_radius")
                    .defineInRange("particleRadius", 0.60D, 0.1D, 4.0D);
            b.pop();
            // The translation key is checkmark_animation_visual but the path is
            // checkmark_animation, the same name as a later table under sounds.
            b.translation("spice_of_life_berry.config.category.checkmark_animation_visual").push("checkmark_animation");
            this.checkmarkAnimationVisualEnabled = b
                    .translation("spice_of_life_berry.config.option.checkmark_animation_visual_enabled")
                    .define("enabled", true);
            this.checkmarkFlyInFromOffscreen = b
                    .translation("spice_of_life_berry.config.option.checkmark_fly_in_from_offscreen")
                    .define("flyInFromOffscreen", true);
            this.checkmarkUseDifferentDirections = b
                    .translation("spice_of_life_berry.config.option.checkmark_use_different_directions")
                    .define("useDifferentDirections", true);
            this.checkmarkShakeCloudOnLanding = b
                    .translation("spice_of_life_berry.config.option.checkmark_shake_cloud_on_landing")
                    .define("shakeCloudOnLanding", true);
            this.checkmarkLandingParticlesEnabled = b
                    .translation("spice_of_life_berry.config.option.checkmark_landing_particles_enabled")
                    .define("landingParticlesEnabled", true);
            // Defaults to 0.30 seconds. With the defaults, four steps of the 0.04 reduction would
            // reach 0.14, below the 0.16 minimum defined further down.
            this.checkmarkFlyDurationSeconds = b
                    .translation("spice_of_life_berry.config.option.checkmark_fly_duration_seconds")
                    .defineInRange("flyDurationSeconds", 0.30D, 0.05D, 2.0D);
            this.accelerateConsecutiveCheckmarks = b
                    .translation("spice_of_life_berry.config.option.accelerate_consecutive_checkmarks")
                    .define("accelerateConsecutiveCheckmarks", true);
            this.flyDurationReductionPerCheckmark = b
                    .translation("spice_of_life_berry.config.option.fly_duration_reduction_per_checkmark")
                    .defineInRange("flyDurationReductionPerCheckmark", 0.04D, 0.0D, 2.0D);
            this.minFlyDurationSeconds = b
                    .translation("spice_of_life_berry.config.option.min_fly_duration_seconds")
                    .defineInRange("minFlyDurationSeconds", 0.16D, 0.01D, 2.0D);
            // The delay reduction defaults to 0.10 and the minimum delay to 0.18 seconds. The base
            // delay they relate to is delayBetweenCheckmarksSeconds in the sounds table.
            this.delayReductionPerCheckmark = b
                    .translation("spice_of_life_berry.config.option.delay_reduction_per_checkmark")
                    .defineInRange("delayReductionPerCheckmark", 0.10D, 0.0D, 5.0D);
            this.minDelayBetweenCheckmarksSeconds = b
                    .translation("spice_of_life_berry.config.option.min_delay_between_checkmarks_seconds")
                    .defineInRange("minDelayBetweenCheckmarksSeconds", 0.18D, 0.0D, 5.0D);
            // Defaults to 1.75 seconds on a range of 0 to 30.
            this.consecutiveResetSeconds = b
                    .translation("spice_of_life_berry.config.option.consecutive_reset_seconds")
                    .defineInRange("consecutiveResetSeconds", 1.75D, 0.0D, 30.0D);
            b.pop();
            // Opens final_checkmark, still nested in visuals.
            b.translation("spice_of_life_berry.config.category.final_checkmark").push("final_checkmark");
            this.finalCheckmarkEnabled = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_enabled")
                    .define("enabled", true);
            this.finalCheckmarkRandomDirection = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_random_direction")
                    .define("useRandomDirection", true);
            // Fly time defaults to 0.35 s, hold to 0.50 s and fade-out to 2.0 s, each with its own
            // range.
            this.finalCheckmarkFlyDurationSeconds = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_fly_duration_seconds")
                    .defineInRange("flyDurationSeconds", 0.35D, 0.05D, 3.0D);
            this.finalCheckmarkHoldSeconds = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_hold_seconds")
                    .defineInRange("holdSeconds", 0.50D, 0.0D, 10.0D);
            this.finalCheckmarkFadeOutSeconds = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_fade_out_seconds")
                    .defineInRange("fadeOutSeconds", 2.0D, 0.0D, 20.0D);
            this.finalCheckmarkCoverWholeCloud = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_cover_whole_cloud")
                    .define("coverWholeCloud", true);
            // Defaults to 1.60 on a range of 0 to 8.
            this.finalCheckmarkShakeStrength = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_shake_strength")
                    .defineInRange("shakeStrength", 1.60D, 0.0D, 8.0D);
            this.finalCheckmarkTrailEnabled = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_trail_enabled")
                    .define("trailEnabled", true);
            // The trail multiplier defaults to 0.35 and the lengths to 4 and 48. Minimum and
            // maximum are ranged separately, 0 to 256 and 0 to 512.
            this.finalCheckmarkTrailMultiplier = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_trail_multiplier")
                    .defineInRange("trailMultiplier", 0.35D, 0.0D, 4.0D);
            this.finalCheckmarkMinTrailLength = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_min_trail_length")
                    .defineInRange("minTrailLength", 4, 0, 256);
            this.finalCheckmarkMaxTrailLength = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_max_trail_length")
                    .defineInRange("maxTrailLength", 48, 0, 512);
            // Limited to 0 to 1, defaulting to 0.65.
            this.finalCheckmarkTrailFadeStrength = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_trail_fade_strength")
                    .defineInRange("trailFadeStrength", 0.65D, 0.0D, 1.0D);
            // Closes final_checkmark.
            b.pop();
            // Closes visuals. Without it, the sounds section would nest inside visuals.
            b.pop();

            // Opens sounds. It holds no entries directly, only the craving_sounds and
            // checkmark_animation subsections.
            b.translation("spice_of_life_berry.config.category.sounds").push("sounds");

            // Opens craving_sounds, nested in sounds.
            b.translation("spice_of_life_berry.config.category.craving_sounds").push("craving_sounds");
            this.desiredFoodSoundsEnabled = b
                    .translation("spice_of_life_berry.config.option.craving_sounds_enabled")
                    .define("enabled", true);
            this.quotaCompleteSoundEnabled = b
                    .translation("spice_of_life_berry.config.option.quota_complete_sound_enabled")
                    .define("quotaCompleteSoundEnabled", true);
            this.streakBonusSoundEnabled = b
                    .translation("spice_of_life_berry.config.option.streak_bonus_sound_enabled")
                    .define("streakBonusSoundEnabled", true);
            // Defaults to calm.
            this.desiredFoodSoundStyle = b
                    .translation("spice_of_life_berry.config.option.craving_sound_style")
                    .defineEnum("soundStyle", DesiredFoodSoundStyle.calm);
            // Volume defaults to 0.45 on a range of 0 to 2. Pitch defaults to 1.0 on a range of
            // 0.25 to 2.
            this.desiredFoodSoundVolume = b
                    .translation("spice_of_life_berry.config.option.craving_sound_volume")
                    .defineInRange("volume", 0.45D, 0.0D, 2.0D);
            this.desiredFoodSoundPitch = b
                    .translation("spice_of_life_berry.config.option.craving_sound_pitch")
                    .defineInRange("pitch", 1.0D, 0.25D, 2.0D);
            b.pop();
            // The path checkmark_animation repeats the visuals subsection name but sits under
            // sounds, so its enabled and pitch keys do not collide with that table.
            b.translation("spice_of_life_berry.config.category.checkmark_animation_sound").push("checkmark_animation");
            this.checkmarkAnimationSoundEnabled = b
                    .translation("spice_of_life_berry.config.option.checkmark_animation_sound_enabled")
                    .define("enabled", true);
            // The sound entries default to vanilla sound event ids and are plain strings. The spec
            // does not check that the sound exists.
            this.checkmarkAnimationSound = b
                    .translation("spice_of_life_berry.config.option.checkmark_animation_sound")
                    .define("normalCheckmarkSound", "minecraft:entity.chicken.egg");
            this.finalCheckmarkSound = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_sound")
                    .define("finalCheckmarkSound", "minecraft:entity.firework_rocket.blast");
            this.quotaCompleteSound = b
                    .translation("spice_of_life_berry.config.option.quota_complete_sound")
                    .define("quotaCompleteSound", "minecraft:block.wool.place");
            this.streakBonusSound = b
                    .translation("spice_of_life_berry.config.option.streak_bonus_sound")
                    .define("streakBonusSound", "minecraft:block.grass.place");
            this.categoryCravingSound = b
                    .translation("spice_of_life_berry.config.option.category_craving_sound")
                    .define("categoryCravingSound", "minecraft:block.amethyst_block.resonate");
            // The normal volume defaults to 0.45 and the final volume to 0.55, both ranged 0 to 2.
            this.checkmarkAnimationSoundVolume = b
                    .translation("spice_of_life_berry.config.option.checkmark_animation_sound_volume")
                    .defineInRange("normalVolume", 0.45D, 0.0D, 2.0D);
            this.finalCheckmarkSoundVolume = b
                    .translation("spice_of_life_berry.config.option.final_checkmark_sound_volume")
                    .defineInRange("finalVolume", 0.55D, 0.0D, 2.0D);
            this.checkmarkAnimationSoundPitch = b
                    .translation("spice_of_life_berry.config.option.checkmark_animation_sound_pitch")
                    .defineInRange("pitch", 1.0D, 0.25D, 2.0D);
            // Stored as delayBetweenCheckmarksSeconds, defaulting to 0.50 on a range of 0 to 10.
            // The related reduction and minimum live in visuals.checkmark_animation.
            this.checkmarkAnimationDelaySeconds = b
                    .translation("spice_of_life_berry.config.option.checkmark_animation_delay_seconds")
                    .defineInRange("delayBetweenCheckmarksSeconds", 0.50D, 0.0D, 10.0D);
            // Closes sounds.checkmark_animation.
            b.pop();
            // Closes sounds, the last open table, so the path is empty before CLIENT_SPEC is
            // built.
            b.pop();
        }
    }
}
