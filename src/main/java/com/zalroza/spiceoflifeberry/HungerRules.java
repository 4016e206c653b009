/*
 * Turns a player's food level and server config into the numbers other code scales gameplay by:
 * sprint, jump, swim and boat speed factors, health regen rate, passive hunger loss per tick, and
 * Hunger effect drain. It also applies food and exhaustion changes, sending food through
 * FractionalHunger when that is enabled and otherwise through vanilla FoodData followed by the
 * saturation policy. Most config readers end in "Safe" and catch IllegalStateException to return a
 * fixed default before the server config loads. Others read the config directly and so need it
 * loaded. Exhaustion is only ever added through addRawExhaustion, which runs it inside
 * ExhaustionGate.runAllowed.
 */
package com.zalroza.spiceoflifeberry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

public final class HungerRules {
    /**
     * Sprint speed factor reached at full food; the jump scale and the sprint speed multiplier
     * divide by it.
     */
    private static final double VANILLA_SPRINT_FACTOR = 1.3D;

    private HungerRules() {}

    public static double sprintProgress(int foodLevel) {
        return sprintProgress((double) foodLevel);
    }

    public static double sprintProgress(double foodLevel) {
        // Maps food onto 0..1 over the vanilla 20-point bar, clamped at both ends. For example,
        // food 10 gives 0.5, food 25 gives 1.0 and food -3 gives 0.0.
        return clamp01(foodLevel / 20.0D);
    }

    public static double sprintTargetSpeedFactor(int foodLevel) {
        return sprintTargetSpeedFactor((double) foodLevel);
    }

    public static double sprintTargetSpeedFactor(double foodLevel) {
        double progress = sprintProgress(foodLevel);
        // Linear from 1.0 (no sprint boost) at food 0 up to 1.3 at food 20. For example, food 10
        // gives 1 + 0.3 * 0.5 = 1.15.
        return 1.0D + (VANILLA_SPRINT_FACTOR - 1.0D) * progress;
    }

    public static double sprintTargetSpeedFactorSafe(int foodLevel) {
        return sprintTargetSpeedFactorSafe((double) foodLevel);
    }

    public static double sprintTargetSpeedFactorSafe(double foodLevel) {
        // Gives the same value as sprintTargetSpeedFactor; the jump, speed-multiplier and bonus
        // helpers all read the factor through this method.
        return sprintTargetSpeedFactor(foodLevel);
    }

    /**
     * Converts the current sprint target speed factor into a jump velocity scale:
     * current_sprint_factor / 1.3, clamped to [0, 1].
     */
    public static double sprintJumpVelocityScale(int foodLevel) {
        return sprintJumpVelocityScale((double) foodLevel);
    }

    public static double sprintJumpVelocityScale(double foodLevel) {
        double currentFactor = sprintTargetSpeedFactorSafe(foodLevel);
        // The factor stays within 1.0..1.3, so the ratio stays within about 0.769..1.0 and the
        // clamp only guards the [0, 1] contract. For example, food 10 gives 1.15 / 1.3 ≈ 0.885 and
        // food 0 gives 1 / 1.3 ≈ 0.769.
        return Math.max(0.0D, Math.min(1.0D, currentFactor / VANILLA_SPRINT_FACTOR));
    }

    /**
     * Swimming-specific helper; delegates to {@link #swimmingVelocityScale(double)}.
     */
    public static double sprintSwimVelocityScale(int foodLevel) {
        return sprintSwimVelocityScale((double) foodLevel);
    }

    public static double sprintSwimVelocityScale(double foodLevel) {
        // Swimming while sprinting uses exactly the same scale as ordinary swimming.
        return swimmingVelocityScale(foodLevel);
    }

    /**
     * Horizontal water-velocity scale while swimming.
     *
     * <p>The terminal swimming speed interpolates between the configured speed at 0 hunger and
     * 100% at full hunger. It also divides out vanilla's {@code 0.8 * old + push} water-velocity
     * filter, otherwise vanilla would blend the scaled velocity with the unscaled velocity and make
     * the change look smaller than the configuration.</p>
     */
    public static double swimmingVelocityScale(int foodLevel) {
        return swimmingVelocityScale((double) foodLevel);
    }

    public static double swimmingVelocityScale(double foodLevel) {
        double min = swimmingMinSpeedAtZeroHungerSafe();
        // This is the fraction of full terminal speed that is wanted. For example, with min 0.55
        // and food 10 it is 0.55 + 0.45 * 0.5 = 0.775.
        double desiredTerminalRatio = min + (1.0D - min) * sprintProgress(foodLevel);
        double vanillaWaterRetention = 0.8D;
        // Returns r / (0.2 + 0.8 r), so the scale comes out larger than r whenever r < 1, and r =
        // 1 gives exactly 1. Continuing the example, 0.775 / (0.2 + 0.62) ≈ 0.945, and min 0.55 at
        // food 0 gives 0.55 / 0.64 ≈ 0.859.
        return desiredTerminalRatio / (1.0D - vanillaWaterRetention
                + vanillaWaterRetention * desiredTerminalRatio);
    }

    /**
     * Requires both the master switch and the swimming toggle. Before the config loads it reports
     * enabled.
     */
    public static boolean swimmingSlowdownEnabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.enabled.get()
                    && SpiceOfLifeBerryConfig.SERVER.enableSwimmingSlowdown.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    public static double swimmingMinSpeedAtZeroHungerSafe() {
        try {
            // Clamped to [0.10, 1.00] so a bad config value can neither stop swimming nor speed it
            // up. The fallback before load is 0.55.
            return Math.max(0.10D, Math.min(1.00D,
                    SpiceOfLifeBerryConfig.SERVER.swimmingMinSpeedAtZeroHunger.get()));
        } catch (IllegalStateException notLoadedYet) {
            return 0.55D;
        }
    }

    /**
     * Boat rowing/acceleration multiplier based on current foodLevel.
     *
     * <p>Uses a linear hunger remap (foodLevel / 20) between the configured minimum at food 0
     * (0.70 when the config is not loaded yet) and 1.0 at food 20.</p>
     */
    public static double boatRowingVelocityScale(int foodLevel) {
        return boatRowingVelocityScale((double) foodLevel);
    }

    public static double boatRowingVelocityScale(double foodLevel) {
        double min = boatMinSpeedAtZeroHungerSafe();
        // Same linear remap as sprinting, but starting at the boat minimum. For example, with the
        // 0.70 fallback at food 10 it gives 0.70 + 0.30 * 0.5 = 0.85.
        return min + (1.0D - min) * sprintProgress(foodLevel);
    }

    /**
     * Requires both the master switch and the boat toggle, and falls back to enabled before the
     * config loads.
     */
    public static boolean boatRowingSlowdownEnabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.enabled.get()
                    && SpiceOfLifeBerryConfig.SERVER.enableBoatRowingSlowdown.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    /**
     * Clamped to [0.10, 1.00], with a fallback of 0.70 before load.
     */
    public static double boatMinSpeedAtZeroHungerSafe() {
        try {
            return Math.max(0.10D, Math.min(1.00D,
                    SpiceOfLifeBerryConfig.SERVER.boatMinSpeedAtZeroHunger.get()));
        } catch (IllegalStateException notLoadedYet) {
            return 0.70D;
        }
    }

    public static boolean boatSlowdownAffectsAccelerationSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.boatSlowdownAffectsAcceleration.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    public static boolean boatSlowdownAffectsMaxSpeedSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.boatSlowdownAffectsMaxSpeed.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    /**
     * Unlike the other boat flags, this one falls back to false before load, so boats on ice keep
     * full speed until the config says otherwise.
     */
    public static boolean boatSlowdownOnIceSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.boatSlowdownOnIce.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    public static double sprintSpeedMultiplier(int foodLevel) {
        // This ratio is not clamped, but sprintProgress already bounds it to about 0.769 at food 0
        // and 1.0 at food 20.
        return sprintTargetSpeedFactorSafe(foodLevel) / VANILLA_SPRINT_FACTOR;
    }

    public static double sprintBonus(int foodLevel) {
        // The extra speed above walking, which ranges from 0.0 at food 0 to 0.3 at food 20. The
        // max only guards against a factor below 1.
        return Math.max(0.0D, sprintTargetSpeedFactorSafe(foodLevel) - 1.0D);
    }

    public static double regenMultiplier(ServerPlayer player) {
        // The thirst veto wins before hunger is even looked at.
        if (!ThirstWasReclaimedCompat.allowsHealthRegeneration(player)) {
            return 0.0D;
        }

        // Uses the fractional food value when that is enabled, so regen can change between whole
        // food points.
        double foodLevel = currentFood(player);
        double base = regenMultiplier(foodLevel);
        // A zero or negative base returns 0 without looking up the craving bonus, so the bonus
        // cannot turn regen back on.
        if (base <= 0.0D) {
            return 0.0D;
        }

        // Post-eating craving bonus on top of the hunger-based regen rate.
        return base * (1.0D + PlayerCravings.postEatingRegenBonus(player));
    }

    public static double regenMultiplier(int foodLevel) {
        return regenMultiplier((double) foodLevel);
    }

    public static double regenMultiplier(double foodLevel) {
        // Needs the server config loaded, because nothing here catches IllegalStateException. Food
        // at or below 0 stops regen only when the disable flag is set; otherwise it falls through
        // to the minimum multiplier.
        if (foodLevel <= 0.0D && SpiceOfLifeBerryConfig.SERVER.disableNaturalRegenAtZeroHunger.get()) {
            return 0.0D;
        }

        double min = SpiceOfLifeBerryConfig.SERVER.minRegenMultiplierAtZeroHunger.get();
        double max = SpiceOfLifeBerryConfig.SERVER.maxRegenMultiplierAtFullHunger.get();
        // Linear between the two configured ends. For example, with min 0.5 and max 1.5 at food 15
        // it gives 0.5 + 1.0 * 0.75 = 1.25.
        return min + (max - min) * clamp01(foodLevel / 20.0D);
    }

    public static boolean usesTimeBasedHungerDrainSafe() {
        try {
            SpiceOfLifeBerryConfig.HungerDrainMode mode = SpiceOfLifeBerryConfig.SERVER.hungerDrainMode.get();
            // True for the pure time mode and the combined mode. Before load it returns true, so
            // an unloaded config behaves like time_based together with the false defaults of the
            // two readers below.
            return mode == SpiceOfLifeBerryConfig.HungerDrainMode.time_based
                    || mode == SpiceOfLifeBerryConfig.HungerDrainMode.time_and_exhaustion;
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    public static boolean usesExhaustionBasedHungerDrainSafe() {
        try {
            SpiceOfLifeBerryConfig.HungerDrainMode mode = SpiceOfLifeBerryConfig.SERVER.hungerDrainMode.get();
            // True for the pure exhaustion mode and the combined mode, and false before load.
            return mode == SpiceOfLifeBerryConfig.HungerDrainMode.exhaustion_based
                    || mode == SpiceOfLifeBerryConfig.HungerDrainMode.time_and_exhaustion;
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    /**
     * Returns true only for the combined drain mode, where passive hunger is also
     * fed back into vanilla exhaustion.
     */
    public static boolean passiveDrainUsesExhaustionSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.hungerDrainMode.get()
                    == SpiceOfLifeBerryConfig.HungerDrainMode.time_and_exhaustion;
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    public static double passiveExhaustionMultiplierSafe() {
        try {
            return Math.max(0.0D, Math.min(10.0D,
                    SpiceOfLifeBerryConfig.SERVER.passiveExhaustionMultiplier.get()));
        } catch (IllegalStateException notLoadedYet) {
            return 1.0D;
        }
    }

    public static float actionExhaustionMultiplierSafe() {
        try {
            // Clamped to [0, 10] before narrowing to float.
            return (float) Math.max(0.0D, Math.min(10.0D,
                    SpiceOfLifeBerryConfig.SERVER.actionExhaustionMultiplier.get()));
        } catch (IllegalStateException notLoadedYet) {
            return 1.0F;
        }
    }

    /**
     * Player-aware exhaustion multiplier. The base multiplier is optionally scaled by the
     * player's craving modifier (see {@code cravingsAffectActionExhaustion}).
     */
    public static float actionExhaustionMultiplierSafe(ServerPlayer player) {
        // Starts from the clamped config value. A null player gets only this base, with no craving
        // lookup.
        float multiplier = actionExhaustionMultiplierSafe();
        if (player == null) {
            return multiplier;
        }
        try {
            if (SpiceOfLifeBerryConfig.SERVER.cravingsAffectActionExhaustion.get()) {
                // The craving factor can push the product past the bounds of the base, which is
                // why the result is clamped again below.
                multiplier *= (float) PlayerCravings.cravingActionExhaustionMultiplier(player);
            }
        } catch (IllegalStateException ignored) {
            // Server config may not be loaded yet; keep the base multiplier.
        }
        // Clamps the final product back into [0, 10].
        return (float) Math.max(0.0D, Math.min(10.0D, multiplier));
    }

    public static void addPassiveFoodLossAsExhaustion(ServerPlayer player, double foodPoints) {
        // Scales the passive food loss first; addFoodLossAsExhaustion then multiplies by 4. For
        // example, 0.5 food with multiplier 2 becomes 4.0 exhaustion.
        addFoodLossAsExhaustion(player, foodPoints * passiveExhaustionMultiplierSafe());
    }

    public static double naturalRegenExhaustionPerHealSafe() {
        try {
            // Clamped to [0, 40] exhaustion per heal, with a fallback of 6.0 before load.
            return Math.max(0.0D, Math.min(40.0D,
                    SpiceOfLifeBerryConfig.SERVER.naturalRegenExhaustionPerHeal.get()));
        } catch (IllegalStateException notLoadedYet) {
            return 6.0D;
        }
    }

    public static void addNaturalRegenExhaustion(ServerPlayer player) {
        // Only the exhaustion-based and combined modes charge hunger for natural healing.
        if (!usesExhaustionBasedHungerDrainSafe()) {
            return;
        }
        addRawExhaustion(player, naturalRegenExhaustionPerHealSafe());
    }

    public static void addRawExhaustion(ServerPlayer player, double exhaustionPoints) {
        // Zero or negative amounts are dropped, so this method never reduces exhaustion.
        if (exhaustionPoints <= 0.0D) {
            return;
        }
        // Caps the value at Float.MAX_VALUE so that a huge double cannot become float infinity
        // when cast.
        float exhaustion = (float) Math.min(Float.MAX_VALUE, exhaustionPoints);
        // The addition is not made directly on FoodData; it runs inside ExhaustionGate.runAllowed
        // with the float captured above.
        ExhaustionGate.runAllowed(() -> player.getFoodData().addExhaustion(exhaustion));
    }

    public static void addFoodLossAsExhaustion(ServerPlayer player, double foodPoints) {
        if (foodPoints <= 0.0D) {
            return;
        }
        // Vanilla drains one food point for every 4 exhaustion points.
        addRawExhaustion(player, foodPoints * 4.0D);
    }

    /**
     * Raw passive hunger loss per server tick, in fractional food points.
     *
     * <p>{@code passiveFoodLossPerDay} is treated as food points per 24000 ticks.</p>
     */
    public static double passiveFoodLossPerTick(ServerPlayer player) {
        // Time-based loss is zero unless a time mode is active.
        if (!usesTimeBasedHungerDrainSafe()) {
            return 0.0D;
        }

        // The config value is food points per 24000-tick day. For example, 12 per day gives 0.0005
        // per tick.
        double perTick = SpiceOfLifeBerryConfig.SERVER.passiveFoodLossPerDay.get() / 24000.0D;
        double multiplier = 1.0D;
        long day = PlayerCravings.currentWorldDay(player);
        // Players still inside the beginner grace days get their own multiplier, which stacks with
        // every factor below.
        if (day < SpiceOfLifeBerryConfig.SERVER.beginnerGraceDays.get()) {
            multiplier *= SpiceOfLifeBerryConfig.SERVER.beginnerPassiveHungerMultiplier.get();
        }

        ResourceLocation dimension = player.level().dimension().location();
        boolean postDragon = PlayerCravings.isPostDragonUnlocked(player);
        // A dimension rule, when one matches, replaces both the End and post-dragon multipliers
        // rather than stacking with them.
        Double dimensionMultiplier = DimensionRuleManager.passiveMultiplierOrNull(player);
        if (dimensionMultiplier != null) {
            multiplier *= dimensionMultiplier;
        } else {
            boolean inEnd = ResourceLocation.fromNamespaceAndPath("minecraft", "the_end").equals(dimension);
            // The End multiplier applies only before the dragon is unlocked. After that, the
            // post-dragon multiplier applies in every dimension, the End included.
            if (inEnd && !postDragon) {
                multiplier *= SpiceOfLifeBerryConfig.SERVER.endBeforeProgressPassiveHungerMultiplier.get();
            } else if (postDragon) {
                multiplier *= SpiceOfLifeBerryConfig.SERVER.postDragonPassiveHungerMultiplier.get();
            }
        }

        boolean elytra = player.isFallFlying();
        if (elytra) {
            int boost = PlayerCravings.getFireworkBoostTicks(player);
            // While gliding, an active firework boost picks the firework multiplier instead of the
            // plain elytra multiplier.
            multiplier *= boost > 0
                    ? SpiceOfLifeBerryConfig.SERVER.elytraFireworkMultiplier.get()
                    : SpiceOfLifeBerryConfig.SERVER.elytraMultiplier.get();
            // While gliding, cravings apply only if the config allows it. On foot they always
            // apply, with the elytra flag set to false.
            if (SpiceOfLifeBerryConfig.SERVER.cravingsAffectElytra.get()) {
                multiplier *= PlayerCravings.cravingPassiveMultiplier(player, true);
            }
        } else {
            multiplier *= PlayerCravings.cravingPassiveMultiplier(player, false);
        }
        // Sleep debt, the Hunger effect and registered drain modifiers all multiply into the same
        // running factor.
        multiplier *= PlayerCravings.sleepDebtMultiplier(player);
        multiplier *= hungerEffectPassiveMultiplier(player);
        multiplier *= DrainModifierRegistry.getDrainMultiplier(player);

        // The max keeps negative config values or multipliers from turning drain into a refill.
        return Math.max(0.0D, perTick * multiplier);
    }

    public static void drainFoodDirectly(ServerPlayer player, int foodPoints) {
        drainFoodDirectly(player, (double) foodPoints);
    }

    public static void drainFoodDirectly(ServerPlayer player, double foodPoints) {
        if (foodPoints <= 0.0D) {
            return;
        }

        FoodData food = player.getFoodData();
        // In fractional mode the whole double amount is subtracted, and the vanilla path below is
        // skipped.
        if (FractionalHunger.enabledSafe()) {
            FractionalHunger.subtract(player, foodPoints);
            return;
        }

        // The vanilla path floors the amount, so 2.7 removes 2 points and anything below 1 removes
        // nothing. Food is clamped at 0.
        int next = Math.max(0, food.getFoodLevel() - (int) Math.floor(foodPoints));
        food.setFoodLevel(next);
        applySaturationPolicy(food, next);
    }

    public static double currentFood(Player player) {
        // Returns the fractional value when that is enabled, otherwise the vanilla integer level.
        return FractionalHunger.enabledSafe()
                ? FractionalHunger.get(player)
                : player.getFoodData().getFoodLevel();
    }

    /**
     * Movement speed scaling uses Minecraft's real visible hunger value (clamped to 0..20),
     * not the fractional extension value.
     */
    public static int currentVisibleFoodForMovement(Player player) {
        // A missing player counts as food 0, which gives the slowest movement scale.
        if (player == null) {
            return 0;
        }
        return Math.max(0, Math.min(20, player.getFoodData().getFoodLevel()));
    }

    public static void addFood(ServerPlayer player, double foodPoints) {
        if (foodPoints <= 0.0D) {
            return;
        }

        if (FractionalHunger.enabledSafe()) {
            double before = FractionalHunger.get(player);
            // The 19.9999 threshold absorbs floating-point error, so a sum such as 19.99999 still
            // counts as full. Locking and resetting happen before the add.
            if (before + foodPoints >= 19.9999D) {
                // Reaching full hunger locks the visible value at full and restarts passive drain accumulation.
                FractionalHunger.lockFullVisible(player);
                PlayerCravings.resetPassiveAccumulator(player);
            }
            FractionalHunger.add(player, foodPoints);
        } else {
            // The vanilla path rounds half up, so 0.5 adds 1 point and 0.4 adds nothing, and the
            // result is clamped to 0..20.
            int next = Math.max(0, Math.min(20, player.getFoodData().getFoodLevel() + (int) Math.round(foodPoints)));
            player.getFoodData().setFoodLevel(next);
            applySaturationPolicy(player.getFoodData(), next);
        }
    }

    /**
     * Reapplies the saturation policy at the current level. For example, this zeroes saturation
     * again after vanilla has granted some.
     */
    public static void keepSaturationFromReplacingHunger(ServerPlayer player) {
        applySaturationPolicy(player.getFoodData(), player.getFoodData().getFoodLevel());
    }

    /**
     * Applies the optional "no vanilla saturation" policy: saturation is zeroed
     * when {@link #disableVanillaSaturation()} is true.
     */
    public static void applySaturationPolicy(FoodData food, int visibleFoodLevel) {
        // A null FoodData is a no-op.
        if (food == null) {
            return;
        }
        // This only ever zeroes saturation; when the policy is off it leaves the existing
        // saturation untouched.
        if (disableVanillaSaturation()) {
            food.setSaturation(0.0F);
        }
    }

    public static boolean disableVanillaSaturation() {
        try {
            // The decision combines the master switch and the removal flag in SaturationPolicy. It
            // returns false, keeping vanilla saturation, before load.
            return SaturationPolicy.shouldDisable(
                    SpiceOfLifeBerryConfig.SERVER.enabled.get(),
                    SpiceOfLifeBerryConfig.SERVER.removeVanillaSaturation.get()
            );
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    public static boolean foodAddsSaturation() {
        // Food grants saturation exactly when the policy does not remove it.
        return !disableVanillaSaturation();
    }

    public static boolean hideVanillaSaturationValuesSafe() {
        try {
            // Gives the same answer as disableVanillaSaturation, which already returns false when
            // the config is not loaded.
            return disableVanillaSaturation();
        } catch (IllegalStateException notLoadedYet) {
            // Server config may not be loaded yet; default to hiding.
            return true;
        }
    }

    public static boolean ignoreVanillaLowHungerSprintRestrictionSafe() {
        try {
            // Vanilla's low-hunger sprint block is ignored whenever the mod is enabled, and also
            // before load.
            return SpiceOfLifeBerryConfig.SERVER.enabled.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    public static int sprintSlowdownDelayTicksSafe() {
        // Always 0 ticks, so the sprint slowdown takes effect at once.
        return 0;
    }

    public static double hungerEffectPassiveMultiplier(ServerPlayer player) {
        // Needs the server config loaded. A neutral 1.0 is returned when the rework is off or the
        // Hunger effect is absent.
        if (!SpiceOfLifeBerryConfig.SERVER.hungerEffectReworkEnabled.get()) {
            return 1.0D;
        }
        MobEffectInstance effect = player.getEffect(MobEffects.HUNGER);
        if (effect == null) {
            return 1.0D;
        }
        // Amplifier 0 is Hunger I; amplifier 1 and above all share the level 2 value.
        return effect.getAmplifier() >= 1
                ? SpiceOfLifeBerryConfig.SERVER.hungerLevel2PassiveMultiplier.get()
                : SpiceOfLifeBerryConfig.SERVER.hungerLevel1PassiveMultiplier.get();
    }

    /**
     * Direct food drain per tick caused by the Hunger effect, as computed by
     * {@link HungerEffectDrainPolicy} from the effect amplifier, whether vanilla exhaustion
     * can currently drain food, and the player's exhaustion and drain multipliers.
     */
    public static double hungerEffectDirectFoodLossPerTick(ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }
        MobEffectInstance effect = player.getEffect(MobEffects.HUNGER);
        if (effect == null) {
            return 0.0D;
        }
        // Negative amplifiers are raised to 0 so they are treated as Hunger I.
        int amplifier = Math.max(0, effect.getAmplifier());
        // Vanilla exhaustion only removes food once saturation is empty, and only when an
        // exhaustion mode is active.
        boolean vanillaExhaustionCanDrainFood = usesExhaustionBasedHungerDrainSafe()
                && player.getFoodData().getSaturationLevel() <= 0.0F;
        return HungerEffectDrainPolicy.directFoodLossPerTick(
                amplifier,
                vanillaExhaustionCanDrainFood,
                actionExhaustionMultiplierSafe(player),
                DrainModifierRegistry.getDrainMultiplier(player)
        );
    }

    public static double hungerEffectFoodEffectiveness(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.hungerEffectReworkEnabled.get()) {
            return 1.0D;
        }
        MobEffectInstance effect = player.getEffect(MobEffects.HUNGER);
        if (effect == null) {
            return 1.0D;
        }
        // Same level split as the passive multiplier: Hunger I, or Hunger II and higher.
        return effect.getAmplifier() >= 1
                ? SpiceOfLifeBerryConfig.SERVER.hungerLevel2FoodEffectiveness.get()
                : SpiceOfLifeBerryConfig.SERVER.hungerLevel1FoodEffectiveness.get();
    }

    /**
     * Takes any Player and falls back to a neutral 1.0 before the config loads, unlike the
     * ServerPlayer version above.
     */
    public static double hungerEffectFoodEffectivenessClientSafe(Player player) {
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.hungerEffectReworkEnabled.get()) {
                return 1.0D;
            }
            MobEffectInstance effect = player.getEffect(MobEffects.HUNGER);
            if (effect == null) {
                return 1.0D;
            }
            return effect.getAmplifier() >= 1
                    ? SpiceOfLifeBerryConfig.SERVER.hungerLevel2FoodEffectiveness.get()
                    : SpiceOfLifeBerryConfig.SERVER.hungerLevel1FoodEffectiveness.get();
        } catch (IllegalStateException notLoadedYet) {
            return 1.0D;
        }
    }

    public static double hungerEffectFreezeDrainMultiplier(ServerPlayer player) {
        // The neutral value here is 0.0 rather than 1.0 when the rework is off or no Hunger effect
        // is present.
        if (!SpiceOfLifeBerryConfig.SERVER.hungerEffectReworkEnabled.get()) {
            return 0.0D;
        }
        MobEffectInstance effect = player.getEffect(MobEffects.HUNGER);
        if (effect == null) {
            return 0.0D;
        }
        return effect.getAmplifier() >= 1
                ? SpiceOfLifeBerryConfig.SERVER.hungerLevel2FreezeDrainMultiplier.get()
                : SpiceOfLifeBerryConfig.SERVER.hungerLevel1FreezeDrainMultiplier.get();
    }

    /**
     * Clamps a value into [0, 1] for the hunger progress remaps.
     */
    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
