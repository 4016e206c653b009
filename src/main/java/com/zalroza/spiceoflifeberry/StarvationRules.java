/*
 * Runs a per-player state machine whose whole state lives in persistent-data keys, so it follows
 * the player across saves. Each tick counts ticks at zero food, turns that count into level 1–3,
 * and keeps the level until a recovery rule calls clearAll. While a level is active it keeps the
 * Starvation marker fresh, manages a Hunger effect it tags as its own so Hunger from other sources
 * is left in place, and deals level-3 damage. Eating, death cloning and the food and eating-speed
 * multipliers read or reset the same keys.
 */
package com.zalroza.spiceoflifeberry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Sol Berry Cravings starvation layer.
 *
 * <p>Each server tick counts how long the player has been at zero hunger in persistent data tags and
 * derives a starvation level from it. The visible Starvation effect is only a HUD marker. Vanilla Hunger
 * is used for Starvation weakness, and Sol Berry Cravings owns the starvation health damage at level 3.</p>
 */
public final class StarvationRules {
    private static final String ZERO_TICKS = "SolBerryStarvationZeroFoodTicks";
    private static final String ACTIVE_LEVEL = "SolBerryStarvationLevel";
    private static final String HUNGER_RELEASED = "SolBerryStarvationHungerReleased";
    /**
     * These two keys record that this class added the current Hunger effect and at what amplifier,
     * so that clearing removes only that effect or a weaker one.
     */
    private static final String OWNED_HUNGER = "SolBerryStarvationOwnsHunger";
    private static final String OWNED_HUNGER_AMPLIFIER = "SolBerryStarvationHungerAmplifier";
    private static final String DAMAGE_COOLDOWN = "SolBerryStarvationDamageCooldown";
    private static final String RECOVERY_TICKS = "SolBerryStarvationRecoveryTicks";

    /**
     * Effects last 260 ticks and are re-added once 80 or fewer remain, so they do not run out
     * between refreshes.
     */
    private static final int EFFECT_REFRESH_TICKS = 260;

    private StarvationRules() {
    }

    /**
     * Any IllegalStateException from reading config is treated as disabled, so early ticks do
     * nothing.
     */
    public static boolean enabled() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.enabled.get() && SpiceOfLifeBerryConfig.SERVER.enableStarvation.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    public static void tick(ServerPlayer player) {
        if (player == null || !enabled()) {
            return;
        }
        // Creative and spectator players have all state and effects wiped on every tick.
        if (player.isCreative() || player.isSpectator()) {
            clearAll(player, true);
            return;
        }

        CompoundTag tag = player.getPersistentData();
        double food = HungerRules.currentFood(player);
        int currentLevel = activeLevel(player);

        // Food is a double from HungerRules, so the 0.0001 tolerance treats near-zero values as
        // empty.
        if (food <= 0.0001) {
            tag.putInt(ZERO_TICKS, Math.max(0, tag.getInt(ZERO_TICKS)) + 1);
        } else if (currentLevel <= 0) {
            tag.remove(ZERO_TICKS);
            tag.remove(HUNGER_RELEASED);
        }

        // The level never drops by itself, because it takes the maximum of the stored level and
        // the computed one. Only clearAll lowers it.
        int level = Math.max(currentLevel, levelForZeroFoodTicks(tag.getInt(ZERO_TICKS)));
        if (level > 0) {
            setActiveLevel(player, level);
            refreshVisibleEffect(player, level);
        }

        // The recovery check runs after the marker refresh. If it passes, clearAll removes both
        // the state and the marker in the same tick.
        if (level > 0 && shouldRecoverFromNormalFood(player, food)) {
            clearAll(player, true);
            return;
        }

        if (level > 0) {
            tickStarvationHunger(player, level, food);
            tickStarvationDamage(player, level, food);
        }
    }

    /**
     * Vanilla starve damage is suppressed whenever the feature is on, whatever the player's level.
     */
    public static boolean shouldSuppressVanillaStarveDamage(ServerPlayer player) {
        return enabled() && player != null;
    }

    /**
     * Recovery can come three ways: at once under the clear mode, at full food when
     * removeStarvationAtFullHunger is set, or after 200 straight ticks above the threshold unless
     * the mode is craving_only. For example, with full_hunger mode, threshold 10 and food 12,
     * RECOVERY_TICKS rises each tick and recovery happens on tick 200. Falling to the threshold or
     * below resets the count.
     */
    private static boolean shouldRecoverFromNormalFood(ServerPlayer player, double food) {
        CompoundTag tag = player.getPersistentData();
        SpiceOfLifeBerryConfig.StarvationClearMode mode;
        try {
            mode = SpiceOfLifeBerryConfig.SERVER.starvationClearMode.get();
        } catch (IllegalStateException notLoadedYet) {
            mode = SpiceOfLifeBerryConfig.StarvationClearMode.hunger_above_zero;
        }
        double threshold = Math.max(0.0, Math.min(20.0, SpiceOfLifeBerryConfig.SERVER.halfHungerThreshold.get()));
        boolean recoverNow = switch (mode) {
            case hunger_above_zero -> food > 0.0001;
            case hunger_above_half -> food > threshold;
            // 19.9999 allows for floating-point error around the full value of 20.
            case full_hunger -> food >= 19.9999;
            case craving_only -> false;
        };
        if (recoverNow) {
            return true;
        }

        if (SpiceOfLifeBerryConfig.SERVER.removeStarvationAtFullHunger.get() && food >= 19.9999) {
            return true;
        }

        if (mode != SpiceOfLifeBerryConfig.StarvationClearMode.craving_only && food > threshold) {
            int ticks = Math.max(0, tag.getInt(RECOVERY_TICKS)) + 1;
            tag.putInt(RECOVERY_TICKS, ticks);
            return ticks >= 200;
        }
        tag.remove(RECOVERY_TICKS);
        return false;
    }

    /**
     * The result is 1 minus the configured reduction, clamped to [0, 1]. For example, level 2 with
     * reduction 0.25 gives 0.75, and a reduction of 1.5 gives 0.
     */
    public static double foodRestoreMultiplier(ServerPlayer player) {
        int level = activeLevel(player);
        if (level <= 0) {
            return 1.0;
        }
        double reduction = switch (Math.min(level, 3)) {
            case 1 -> SpiceOfLifeBerryConfig.SERVER.starvationFoodRestoreReductionLevel1.get();
            case 2 -> SpiceOfLifeBerryConfig.SERVER.starvationFoodRestoreReductionLevel2.get();
            default -> SpiceOfLifeBerryConfig.SERVER.starvationFoodRestoreReductionLevel3.get();
        };
        return Math.max(0.0, Math.min(1.0, 1.0 - reduction));
    }

    /**
     * The bonus grows in thirds with the level, and the duration factor is 1/(1 + bonus) with the
     * denominator kept at 0.05 or more. For example, maxBonus 0.6 at level 2 gives a bonus of 0.4
     * and a factor of about 0.714.
     */
    public static double eatingDurationMultiplier(ServerPlayer player) {
        int level = activeLevel(player);
        if (level <= 0) {
            return 1.0;
        }
        double maxBonus = Math.max(0.0, SpiceOfLifeBerryConfig.SERVER.maxStarvationEatingSpeedBonus.get());
        double bonus = maxBonus * (Math.min(level, 3) / 3.0);
        return 1.0 / Math.max(0.05, 1.0 + bonus);
    }

    public static int activeLevel(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        // A missing key reads as 0, and stored values are clamped to 0–3.
        return Math.max(0, Math.min(3, player.getPersistentData().getInt(ACTIVE_LEVEL)));
    }

    public static boolean hasStarvation(ServerPlayer player) {
        return activeLevel(player) > 0;
    }

    public static void onCravingsEaten(ServerPlayer player, PlayerCravings.EatResult result) {
        if (player == null || result == null || !enabled()) {
            return;
        }
        // Only a completed craving quota clears starvation here, and only when the config allows
        // it.
        if (result.quotaCompleted() && SpiceOfLifeBerryConfig.SERVER.fullCravingsQuotaClearsStarvation.get()) {
            clearAll(player, true);
        }
    }

    public static void onDeathClone(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean wasDeath) {
        if (oldPlayer == null || newPlayer == null || !wasDeath || !enabled()) {
            return;
        }
        // The player counts as starving if either the stored level or the visible marker is
        // present.
        boolean wasStarving = hasStarvation(oldPlayer) || oldPlayer.getEffect(SolBerryEffects.STARVATION) != null;
        if (SpiceOfLifeBerryConfig.SERVER.clearStarvationOnDeath.get()) {
            clearAll(newPlayer, true);
            clearAll(oldPlayer, true);
            if (wasStarving) {
                // Respawn food is clamped to 0–20, and the fractional-hunger and saturation state
                // are then brought in line with it.
                int food = Math.max(0, Math.min(20, SpiceOfLifeBerryConfig.SERVER.respawnFoodAfterStarvationDeath.get()));
                newPlayer.getFoodData().setFoodLevel(food);
                if (HungerRules.disableVanillaSaturation()) {
                    newPlayer.getFoodData().setSaturation(0.0F);
                }
                if (FractionalHunger.enabledSafe()) {
                    FractionalHunger.set(newPlayer, food);
                }
                HungerRules.keepSaturationFromReplacingHunger(newPlayer);
            }
        } else {
            // Without clear-on-death, the starvation state moves to the respawned player instead.
            copyState(oldPlayer, newPlayer);
        }
    }

    /**
     * Every state key is dropped, including the recovery counter. The owned Hunger effect is
     * cleared before the keys go.
     */
    public static void clearAll(ServerPlayer player, boolean removeEffects) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.remove(ZERO_TICKS);
        tag.remove(ACTIVE_LEVEL);
        tag.remove(HUNGER_RELEASED);
        tag.remove(DAMAGE_COOLDOWN);
        tag.remove(RECOVERY_TICKS);
        clearOwnedHunger(player);
        if (removeEffects) {
            // Only the Starvation marker is removed here; Hunger is left to clearOwnedHunger.
            player.removeEffect(SolBerryEffects.STARVATION);
        }
    }

    /**
     * RECOVERY_TICKS is not copied, so the recovery count starts again after respawn. Once the
     * keys are copied, the marker is re-added for any active level.
     */
    private static void copyState(ServerPlayer from, ServerPlayer to) {
        CompoundTag src = from.getPersistentData();
        CompoundTag dst = to.getPersistentData();
        copyInt(src, dst, ZERO_TICKS);
        copyInt(src, dst, ACTIVE_LEVEL);
        copyBool(src, dst, HUNGER_RELEASED);
        copyInt(src, dst, DAMAGE_COOLDOWN);
        copyBool(src, dst, OWNED_HUNGER);
        copyInt(src, dst, OWNED_HUNGER_AMPLIFIER);
        int level = activeLevel(to);
        if (level > 0) {
            refreshVisibleEffect(to, level);
        }
    }

    /**
     * A key missing on the source is removed from the destination, so no old value stays behind.
     */
    private static void copyInt(CompoundTag src, CompoundTag dst, String key) {
        if (src.contains(key)) {
            dst.putInt(key, src.getInt(key));
        } else {
            dst.remove(key);
        }
    }

    private static void copyBool(CompoundTag src, CompoundTag dst, String key) {
        if (src.contains(key)) {
            dst.putBoolean(key, src.getBoolean(key));
        } else {
            dst.remove(key);
        }
    }

    /**
     * Thresholds are checked from the highest level down. For example, with 1, 2 and 3 days
     * configured, 30000 ticks gives level 1, 50000 gives level 2 and 72000 gives level 3.
     */
    private static int levelForZeroFoodTicks(int ticks) {
        if (ticks < ticksFromDays(SpiceOfLifeBerryConfig.SERVER.daysAtZeroHungerBeforeStarvation.get())) {
            return 0;
        }
        if (ticks >= ticksFromDays(SpiceOfLifeBerryConfig.SERVER.starvationLevel3DaysAtZeroHunger.get())) {
            return 3;
        }
        if (ticks >= ticksFromDays(SpiceOfLifeBerryConfig.SERVER.starvationLevel2DaysAtZeroHunger.get())) {
            return 2;
        }
        return 1;
    }

    /**
     * One day is 24000 ticks, and the result is at least 1, so 0 days still means 1 tick. For
     * example, 0.5 days gives 12000 ticks.
     */
    private static int ticksFromDays(double days) {
        return Math.max(1, (int) Math.round(Math.max(0.0, days) * 24000.0));
    }

    private static void setActiveLevel(ServerPlayer player, int level) {
        player.getPersistentData().putInt(ACTIVE_LEVEL, Math.max(1, Math.min(3, level)));
    }

    private static void refreshVisibleEffect(ServerPlayer player, int level) {
        // Level 1–3 maps to amplifier 0–2.
        int amplifier = Math.max(0, Math.min(2, level - 1));
        MobEffectInstance current = player.getEffect(SolBerryEffects.STARVATION);
        if (current != null && current.getAmplifier() == amplifier && current.getDuration() > 80) {
            return;
        }
        player.addEffect(new MobEffectInstance(SolBerryEffects.STARVATION, EFFECT_REFRESH_TICKS, amplifier, false, true, true));
    }

    private static void tickStarvationHunger(ServerPlayer player, int level, double food) {
        if (!SpiceOfLifeBerryConfig.SERVER.useVanillaHungerForStarvationRecovery.get()) {
            return;
        }

        // Above the half-hunger threshold, owned Hunger may be removed. HUNGER_RELEASED may also
        // be set, which stops Hunger from coming back until the level is cleared.
        double threshold = Math.max(0.0, Math.min(20.0, SpiceOfLifeBerryConfig.SERVER.halfHungerThreshold.get()));
        CompoundTag tag = player.getPersistentData();
        if (food > threshold) {
            if (SpiceOfLifeBerryConfig.SERVER.removeStarvationHungerAboveHalf.get()) {
                clearOwnedHunger(player);
            }
            if (SpiceOfLifeBerryConfig.SERVER.doNotReapplyStarvationHungerWhileStarving.get()) {
                tag.putBoolean(HUNGER_RELEASED, true);
            }
            return;
        }

        if (tag.getBoolean(HUNGER_RELEASED) && SpiceOfLifeBerryConfig.SERVER.doNotReapplyStarvationHungerWhileStarving.get()) {
            return;
        }

        int targetAmplifier = starvationHungerAmplifier(level, player);
        // A negative amplifier means craving food has weakened Hunger away entirely, so any owned
        // effect is removed.
        if (targetAmplifier < 0) {
            clearOwnedHunger(player);
            return;
        }
        MobEffectInstance existing = player.getEffect(MobEffects.HUNGER);
        if (existing != null && existing.getAmplifier() > targetAmplifier) {
            if (!tag.getBoolean(OWNED_HUNGER) || existing.getAmplifier() > tag.getInt(OWNED_HUNGER_AMPLIFIER)) {
                // A stronger Hunger from another source is left alone and not treated as owned.
                tag.remove(OWNED_HUNGER);
                tag.remove(OWNED_HUNGER_AMPLIFIER);
                return;
            }
            // A stronger Hunger this class added is removed so the weaker one can replace it.
            player.removeEffect(MobEffects.HUNGER);
        }
        // The owned effect is left alone while it matches the target amplifier and has more than
        // 80 ticks left.
        if (existing != null && existing.getAmplifier() == targetAmplifier && existing.getDuration() > 80 && tag.getBoolean(OWNED_HUNGER)) {
            return;
        }
        player.addEffect(new MobEffectInstance(MobEffects.HUNGER, EFFECT_REFRESH_TICKS, targetAmplifier, false, true, true));
        // Ownership is recorded after every reapply, so clearOwnedHunger knows which amplifier it
        // may remove.
        tag.putBoolean(OWNED_HUNGER, true);
        tag.putInt(OWNED_HUNGER_AMPLIFIER, targetAmplifier);
    }

    /**
     * Each craving condition met today lowers the amplifier by one, with a floor of -1. For
     * example, level 3 with amplifier 2 and both conditions met gives 0. Level 1 with amplifier 0
     * and one condition met gives -1, which means no Hunger.
     */
    private static int starvationHungerAmplifier(int level, ServerPlayer player) {
        int amplifier = SpiceOfLifeBerryConfig.SERVER.starvationHungerScalesWithLevel.get()
                ? switch (Math.min(level, 3)) {
                    case 1 -> SpiceOfLifeBerryConfig.SERVER.starvationHungerLevel1Amplifier.get();
                    case 2 -> SpiceOfLifeBerryConfig.SERVER.starvationHungerLevel2Amplifier.get();
                    default -> SpiceOfLifeBerryConfig.SERVER.starvationHungerLevel3Amplifier.get();
                }
                : SpiceOfLifeBerryConfig.SERVER.starvationHungerLevel1Amplifier.get();
        if (SpiceOfLifeBerryConfig.SERVER.cravingFoodWeakensStarvationHunger.get()
                && PlayerCravings.hasExactDesiredFoodToday(player)) {
            amplifier--;
        }
        if (SpiceOfLifeBerryConfig.SERVER.cravingCategoryWeakensStarvationHunger.get()
                && PlayerCravings.hasCategoryFoodToday(player)) {
            amplifier--;
        }
        return Math.max(-1, amplifier);
    }

    /**
     * Hunger is removed only if its amplifier is at or below the owned one, so a stronger effect
     * from elsewhere stays. The ownership keys are always dropped.
     */
    private static void clearOwnedHunger(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (tag.getBoolean(OWNED_HUNGER)) {
            MobEffectInstance existing = player.getEffect(MobEffects.HUNGER);
            int ownedAmplifier = tag.getInt(OWNED_HUNGER_AMPLIFIER);
            if (existing != null && existing.getAmplifier() <= ownedAmplifier) {
                player.removeEffect(MobEffects.HUNGER);
            }
        }
        tag.remove(OWNED_HUNGER);
        tag.remove(OWNED_HUNGER_AMPLIFIER);
    }

    /**
     * Damage applies only at level 3 with food at zero. A missing cooldown reads as 0, so the
     * first such tick deals damage at once and then waits the interval, for example 4 seconds,
     * which is 80 ticks.
     */
    private static void tickStarvationDamage(ServerPlayer player, int level, double food) {
        if (level < 3 || food > 0.0001 || !SpiceOfLifeBerryConfig.SERVER.starvationDamageAtLevel3.get()) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        int cooldown = Math.max(0, tag.getInt(DAMAGE_COOLDOWN) - 1);
        if (cooldown > 0) {
            tag.putInt(DAMAGE_COOLDOWN, cooldown);
            return;
        }
        int interval = Math.max(1, SpiceOfLifeBerryConfig.SERVER.starvationDamageIntervalSeconds.get() * 20);
        tag.putInt(DAMAGE_COOLDOWN, interval);
        float minHp = (float) Math.max(0.0, SpiceOfLifeBerryConfig.SERVER.starvationDamageMinimumHP.get());
        if (player.getHealth() <= minHp) {
            return;
        }
        // Each hit deals at most 1 health and never goes below the floor. For example, health 5
        // with minimum 4.5 deals 0.5.
        float damage = Math.min(1.0F, Math.max(0.0F, player.getHealth() - minHp));
        if (damage <= 0.0F) {
            return;
        }
        player.hurt(player.damageSources().starve(), damage);
        // If the hit leaves health below the floor, health is set back to the floor.
        if (player.getHealth() < minHp) {
            player.setHealth(minHp);
        }
    }
}
