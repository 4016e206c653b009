/*
 * Turns eating into a heal, either instant or spread out over time. start sizes the heal from the
 * food's nutrition tier, a configured amount multiplier, a craving-match bonus and a recent-damage
 * penalty, caps it at missing health, then either heals at once or stores remaining health, a
 * pulse interval and a countdown in the player's persistent data. tick spends that pool one health
 * point per pulse and clears it when it runs out, health is full, or the feature or game mode
 * rules it out. trackRecentDamage records the game time that the penalty check reads.
 */
package com.zalroza.spiceoflifeberry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Post-food heal pulses that scale with food nutrition and craving matches. */
public final class PostEatingRegeneration {
    private static final String HEAL_REMAINING = "SolBerryPostEatingHealRemaining";
    private static final String HEAL_INTERVAL = "SolBerryPostEatingHealInterval";
    private static final String HEAL_COOLDOWN = "SolBerryPostEatingHealCooldown";
    private static final String LAST_DAMAGE_TICK = "SolBerryPostEatingLastDamageTick";
    private static final double HEALTH_PER_HEART = 2.0D;
    private static final double HEALTH_PER_PULSE = 1.0D;

    private PostEatingRegeneration() {
    }

    public static void start(ServerPlayer player, ItemStack eaten, PlayerCravings.EatResult eatResult) {
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;
        if (!SpiceOfLifeBerryConfig.SERVER.postEatingRegenBoostEnabled.get()) return;
        if (player == null || player.isCreative() || player.isSpectator()) return;
        // When regeneration is blocked, start discards any pending pool here, whereas tick only
        // pauses it.
        if (!ThirstWasReclaimedCompat.allowsHealthRegeneration(player)) {
            clear(player);
            return;
        }
        if (eaten == null || eaten.isEmpty()) return;
        if (player.getHealth() >= player.getMaxHealth()) return;

        int nutrition = visibleNutrition(eaten, player);
        // Worked example: nutrition 6 uses the 5-6 tier; if that tier grants 2 hearts, the heal is
        // 4 health, and with an amount multiplier of 1 and a craving bonus of 0.5 it becomes 6.
        double hearts = healingHeartsForNutrition(nutrition);
        double healthPoints = hearts * HEALTH_PER_HEART;
        healthPoints *= Math.max(0.0D, SpiceOfLifeBerryConfig.SERVER.postEatingHealingAmountMultiplier.get());
        healthPoints *= 1.0D + healingBonusForCravingMatch(eatResult);
        if (recentDamagePenaltyApplies(player)) {
            healthPoints *= Math.max(0.0D,
                    SpiceOfLifeBerryConfig.SERVER.postEatingRecentDamageHealingMultiplier.get());
        }
        // Capped at missing health: with max 20 and health 17 at most 3 is healed, and a result of
        // 0 returns early.
        healthPoints = Math.min(healthPoints, Math.max(0.0D, player.getMaxHealth() - player.getHealth()));
        if (healthPoints <= 0.0D) return;

        // Instant mode also clears any pending pool, since the heal has already been applied.
        if (SpiceOfLifeBerryConfig.SERVER.postEatingInstantHealing.get()) {
            player.heal((float) healthPoints);
            clear(player);
            return;
        }

        int interval = effectiveHealIntervalTicks(nutrition);
        CompoundTag data = player.getPersistentData();
        double currentRemaining = Math.max(0.0D, data.getDouble(HEAL_REMAINING));
        int currentInterval = Math.max(0, data.getInt(HEAL_INTERVAL));
        int currentCooldown = Math.max(0, data.getInt(HEAL_COOLDOWN));
        // New heals are merged rather than added: the pool keeps the larger amount and the shorter
        // positive interval and countdown, so a pending 5 health at 40 ticks plus a new 3 at 20
        // becomes 5 at 20.
        data.putDouble(HEAL_REMAINING, Math.max(currentRemaining, healthPoints));
        data.putInt(HEAL_INTERVAL, currentInterval > 0 ? Math.min(currentInterval, interval) : interval);
        data.putInt(HEAL_COOLDOWN, currentCooldown > 0 ? Math.min(currentCooldown, interval) : interval);
    }

    public static void tick(ServerPlayer player) {
        if (player == null) return;
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || !SpiceOfLifeBerryConfig.SERVER.postEatingRegenBoostEnabled.get()) {
            clear(player);
            return;
        }
        if (player.isCreative() || player.isSpectator()) {
            clear(player);
            return;
        }
        // Unlike start, this leaves the pool intact, so healing resumes once regeneration is
        // allowed again.
        if (!ThirstWasReclaimedCompat.allowsHealthRegeneration(player)) return;

        CompoundTag data = player.getPersistentData();
        double remaining = data.getDouble(HEAL_REMAINING);
        int interval = data.getInt(HEAL_INTERVAL);
        int cooldown = data.getInt(HEAL_COOLDOWN);
        // Missing or zero values mean nothing is pending; clearing also removes any stray keys.
        if (remaining <= 0.0D || interval <= 0) {
            clear(player);
            return;
        }
        if (player.getHealth() >= player.getMaxHealth()) {
            clear(player);
            return;
        }
        // The countdown drops by one per call, and a pulse fires on the call after it reaches
        // zero, so with interval 20 the pulses come 21 calls apart.
        if (cooldown > 0) {
            data.putInt(HEAL_COOLDOWN, cooldown - 1);
            return;
        }

        double missing = Math.max(0.0D, player.getMaxHealth() - player.getHealth());
        // Each pulse heals at most one point, and never more than what is left in the pool or
        // missing from health: 0.5 remaining heals 0.5.
        double amount = Math.min(Math.min(HEALTH_PER_PULSE, remaining), missing);
        if (amount > 0.0D) {
            player.heal((float) amount);
            remaining -= amount;
        }
        if (remaining <= 0.0D || player.getHealth() >= player.getMaxHealth()) {
            clear(player);
            return;
        }
        data.putDouble(HEAL_REMAINING, remaining);
        // Restarting the countdown at the interval (at least 1) spaces out the next pulse.
        data.putInt(HEAL_COOLDOWN, Math.max(1, interval));
    }

    public static void trackRecentDamage(ServerPlayer player) {
        if (player == null) return;
        // Stored as game-time ticks so recentDamagePenaltyApplies can compare it with the current
        // time.
        player.getPersistentData().putLong(LAST_DAMAGE_TICK, player.serverLevel().getGameTime());
    }

    /**
     * Only the pool keys are removed; the last-damage tick survives, so the penalty can still
     * apply to the next meal within its window.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        data.remove(HEAL_REMAINING);
        data.remove(HEAL_INTERVAL);
        data.remove(HEAL_COOLDOWN);
    }

    private static boolean recentDamagePenaltyApplies(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.postEatingRecentDamagePenaltyEnabled.get()) return false;
        long last = player.getPersistentData().getLong(LAST_DAMAGE_TICK);
        // getLong returns 0 when no damage was ever recorded, so 0 counts as no recent damage.
        if (last <= 0L) return false;
        // Seconds become ticks at 20 per second: a 5-second window is 100 ticks, so damage at tick
        // 1000 still penalizes a meal at tick 1080.
        long window = Math.round(Math.max(0.0D, SpiceOfLifeBerryConfig.SERVER.postEatingRecentDamageWindowSeconds.get()) * 20.0D);
        return window > 0L && player.serverLevel().getGameTime() - last <= window;
    }

    private static int effectiveHealIntervalTicks(int nutrition) {
        int base = baseHealIntervalTicks(nutrition);
        // Speed is floored at 0.05 so the division never uses zero: base 40 at speed 2 gives 20
        // ticks, and speed 0 gives 800.
        double speed = Math.max(0.05D, SpiceOfLifeBerryConfig.SERVER.postEatingHealingSpeedMultiplier.get());
        return Math.max(1, (int) Math.round(base / speed));
    }

    /**
     * The tiers are 1-2, 3-4, 5-6, 7-10 and 11 or more nutrition, the same bands
     * healingHeartsForNutrition uses.
     */
    private static int baseHealIntervalTicks(int nutrition) {
        if (nutrition <= 2) return SpiceOfLifeBerryConfig.SERVER.postEatingHealInterval1To2Ticks.get();
        if (nutrition <= 4) return SpiceOfLifeBerryConfig.SERVER.postEatingHealInterval3To4Ticks.get();
        if (nutrition <= 6) return SpiceOfLifeBerryConfig.SERVER.postEatingHealInterval5To6Ticks.get();
        if (nutrition <= 10) return SpiceOfLifeBerryConfig.SERVER.postEatingHealInterval7To10Ticks.get();
        return SpiceOfLifeBerryConfig.SERVER.postEatingHealInterval11PlusTicks.get();
    }

    private static double healingHeartsForNutrition(int nutrition) {
        if (nutrition <= 2) return SpiceOfLifeBerryConfig.SERVER.postEatingHealHearts1To2.get();
        if (nutrition <= 4) return SpiceOfLifeBerryConfig.SERVER.postEatingHealHearts3To4.get();
        if (nutrition <= 6) return SpiceOfLifeBerryConfig.SERVER.postEatingHealHearts5To6.get();
        if (nutrition <= 10) return SpiceOfLifeBerryConfig.SERVER.postEatingHealHearts7To10.get();
        return SpiceOfLifeBerryConfig.SERVER.postEatingHealHearts11Plus.get();
    }

    /**
     * Returns a fraction that start adds to 1. Exact matches scale with the configured craving
     * food count clamped to at least 1, so a count of 0 or 1 uses the one-food bonus and 3 or more
     * uses the three-food bonus.
     */
    private static double healingBonusForCravingMatch(PlayerCravings.EatResult eatResult) {
        if (eatResult == null || !eatResult.matched()) return 0.0D;
        if (eatResult.exact()) {
            int count = Math.max(1, SpiceOfLifeBerryConfig.SERVER.cravingFoodCount.get());
            if (count >= 3) return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForThreeFoods.get();
            if (count == 2) return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForTwoFoods.get();
            return SpiceOfLifeBerryConfig.SERVER.desiredRegenBonusForOneFood.get();
        }
        if (eatResult.category()) {
            // A category match earns the stronger bonus when category is the only kind of match
            // possible, either in category-only mode or with no craved foods configured.
            boolean categoryOnly = SpiceOfLifeBerryConfig.SERVER.cravingMode.get()
                    == SpiceOfLifeBerryConfig.CravingMode.category_only
                    || SpiceOfLifeBerryConfig.SERVER.cravingFoodCount.get() <= 0;
            return categoryOnly
                    ? SpiceOfLifeBerryConfig.SERVER.strongCategoryRegenBonus.get()
                    : SpiceOfLifeBerryConfig.SERVER.categoryRegenBonus.get();
        }
        return 0.0D;
    }

    private static int visibleNutrition(ItemStack stack, LivingEntity entity) {
        int nutrition = FoodItemRules.visibleNutrition(stack);
        // Foods reporting 0 or less nutrition are treated as 1, which puts them in the lowest
        // tier.
        return nutrition <= 0 ? 1 : nutrition;
    }
}
