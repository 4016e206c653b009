/*
 * Lets a player at full hunger eat eligible food to heal, and stretches the eating time for such
 * food. rememberFoodStart records, before eating, whether the food qualified and whether hunger
 * was full. startAfterEating reads and clears those flags and either heals at once or stores a
 * pending amount and tick count, which tick then pays out in per-tick slices. All state lives
 * under string keys in the player's persistent NBT, and the timestamp from trackRecentDamage
 * decides whether the recent-damage multiplier shrinks the heal.
 */
package com.zalroza.spiceoflifeberry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class FullHungerHealing {
    /**
     * Persistent-data keys: the START_ ones live only between rememberFoodStart and
     * startAfterEating, and the HEAL_ ones only while a gradual heal is active.
     */
    private static final String START_ELIGIBLE = "SolBerryFullHealEligible";
    private static final String START_FULL_HUNGER = "SolBerryFullHealStartedFull";
    private static final String START_HEALTH = "SolBerryFullHealStartHealth";
    private static final String HEAL_TICKS = "SolBerryFullHealTicks";
    private static final String HEAL_REMAINING = "SolBerryFullHealRemaining";
    private static final String LAST_DAMAGE_TICK = "SolBerryLastDamageTick";

    private FullHungerHealing() {}

    /**
     * Checks, in order, the master and feature switches, game mode, food level 20, missing health
     * and known food; then either all foods qualify or only uncompleted desired foods do. On the
     * server the desired check also matches categories, while other sides can only match an exact
     * item id from the client mirror. Config values read before the config is loaded throw
     * IllegalStateException, which is treated as not eligible.
     */
    public static boolean canEatForHealingAtFullHunger(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return false;
            if (!SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEnabled.get()) return false;
            if (player.isCreative() || player.isSpectator()) return false;
            if (player.getFoodData().getFoodLevel() < 20) return false;
            if (player.getHealth() >= player.getMaxHealth()) return false;
            if (!FoodDetectionManager.isKnownFood(stack)) return false;
            if (SpiceOfLifeBerryConfig.SERVER.fullHungerHealingAllowAllFoodWhenFull.get()) return true;
            if (!SpiceOfLifeBerryConfig.SERVER.fullHungerHealingOnlyDesiredFoodByDefault.get()) return true;
            if (player instanceof ServerPlayer serverPlayer) {
                return PlayerCravings.isUncompletedDesiredFoodOrCategory(serverPlayer, stack);
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return id != null && CravingClientMirror.isUncompletedExactCraving(id.toString());
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    /**
     * Returns 1.0 for food that does not qualify; otherwise it picks the configured eat-time value
     * for the food's nutrition bracket, so nutrition 5 uses the 5-to-6 setting.
     */
    public static double eatingDurationMultiplier(Player player, ItemStack stack) {
        if (!canEatForHealingAtFullHunger(player, stack)) return 1.0;
        int nutrition = visibleNutrition(stack, player);
        if (nutrition <= 2) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEatTime1To2.get();
        if (nutrition <= 4) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEatTime3To4.get();
        if (nutrition <= 6) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEatTime5To6.get();
        if (nutrition <= 10) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEatTime7To10.get();
        return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEatTime11Plus.get();
    }

    public static void rememberFoodStart(ServerPlayer player, ItemStack stack) {
        CompoundTag data = player.getPersistentData();
        boolean eligible = canEatForHealingAtFullHunger(player, stack);
        data.putBoolean(START_ELIGIBLE, eligible);
        data.putBoolean(START_FULL_HUNGER, player.getFoodData().getFoodLevel() >= 20);
        data.putFloat(START_HEALTH, player.getHealth());
    }

    /**
     * A food that was eligible and eaten at full hunger heals the hearts for its nutrition, 2 health
     * a heart, scaled down after recent damage: at once when healing is instant, else over the
     * configured seconds through tick.
     */
    public static void startAfterEating(ServerPlayer player, ItemStack eaten) {
        CompoundTag data = player.getPersistentData();
        // Healing needs both the eligibility flag and the full-hunger flag from the start of
        // eating. The start keys are removed first so that a later meal cannot reuse them.
        boolean heals = data.getBoolean(START_ELIGIBLE) && data.getBoolean(START_FULL_HUNGER);
        data.remove(START_ELIGIBLE);
        data.remove(START_FULL_HUNGER);
        data.remove(START_HEALTH);
        if (!heals || eaten == null || eaten.isEmpty()) return;
        // Hearts become health at 2 per heart: 3 configured hearts give 6.0, and a recent-damage
        // multiplier of 0.5 drops that to 3.0.
        double amount = healingHeartsForNutrition(visibleNutrition(eaten, player)) * 2.0D;
        if (recentDamagePenaltyApplies(player)) amount *= SpiceOfLifeBerryConfig.SERVER.fullHungerHealingRecentDamageMultiplier.get();
        if (amount <= 0.0D) return;
        if (SpiceOfLifeBerryConfig.SERVER.fullHungerHealingInstant.get()) {
            player.heal((float) amount);
            return;
        }
        // Duration is seconds times 20 ticks; a zero duration stores 0 ticks, which tick clears
        // without healing.
        data.putInt(HEAL_TICKS, SpiceOfLifeBerryConfig.SERVER.fullHungerHealingDurationSeconds.get() * 20);
        data.putDouble(HEAL_REMAINING, amount);
    }

    /**
     * Leaves pending state untouched while the feature is off, while the player is in creative or
     * spectator, or while the thirst compatibility blocks regeneration, so healing resumes later.
     * Ends the heal early once health is full.
     */
    public static void tick(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEnabled.get()) return;
        if (player.isCreative() || player.isSpectator()) return;
        if (!ThirstWasReclaimedCompat.allowsHealthRegeneration(player)) return;
        CompoundTag data = player.getPersistentData();
        int ticks = data.getInt(HEAL_TICKS);
        double remaining = data.getDouble(HEAL_REMAINING);
        if (ticks <= 0 || remaining <= 0.0D) {
            clearActive(player);
            return;
        }
        if (player.getHealth() >= player.getMaxHealth()) {
            clearActive(player);
            return;
        }
        // Each tick heals the remaining amount divided by the remaining ticks, at least 0.01 and
        // never more than what is left: 6.0 over 100 ticks heals 0.06 a tick.
        double amount = Math.min(remaining, Math.max(0.01D, remaining / Math.max(1, ticks)));
        player.heal((float) amount);
        data.putDouble(HEAL_REMAINING, Math.max(0.0D, remaining - amount));
        data.putInt(HEAL_TICKS, ticks - 1);
        if (ticks - 1 <= 0 || remaining - amount <= 0.0D) clearActive(player);
    }

    /**
     * Records the current game time on each call made while the hurt animation is running.
     */
    public static void trackRecentDamage(ServerPlayer player) {
        if (player.hurtTime > 0) player.getPersistentData().putLong(LAST_DAMAGE_TICK, player.serverLevel().getGameTime());
    }

    public static void clearActive(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(HEAL_TICKS);
        data.remove(HEAL_REMAINING);
    }

    private static boolean recentDamagePenaltyApplies(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.fullHungerHealingRecentDamagePenaltyEnabled.get()) return false;
        long last = player.getPersistentData().getLong(LAST_DAMAGE_TICK);
        // Zero means no damage was ever recorded, since a missing key reads as 0.
        if (last <= 0L) return false;
        // Window seconds become ticks, rounded and floored at zero: 2.5 seconds give 50 ticks, and
        // a zero window disables the penalty.
        long window = Math.round(Math.max(0.0D, SpiceOfLifeBerryConfig.SERVER.fullHungerHealingRecentDamageWindowSeconds.get()) * 20.0D);
        return window > 0L && player.serverLevel().getGameTime() - last <= window;
    }

    private static double healingHeartsForNutrition(int nutrition) {
        if (nutrition <= 2) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingHearts1To2.get();
        if (nutrition <= 4) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingHearts3To4.get();
        if (nutrition <= 6) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingHearts5To6.get();
        if (nutrition <= 10) return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingHearts7To10.get();
        return SpiceOfLifeBerryConfig.SERVER.fullHungerHealingHearts11Plus.get();
    }

    /**
     * Nutrition of zero or less counts as 1, so such food still falls in the lowest bracket.
     */
    private static int visibleNutrition(ItemStack stack, LivingEntity entity) {
        int nutrition = FoodItemRules.visibleNutrition(stack);
        return nutrition <= 0 ? 1 : nutrition;
    }
}
