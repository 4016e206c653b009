/*
 * Decides whether a player may eat an item at full hunger: server config switches are checked
 * first, then healing eligibility, then cravings, with server players going through PlayerCravings
 * and other players through the client craving mirror.
 */
package com.zalroza.spiceoflifeberry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class FoodFullEatingRules {
    private FoodFullEatingRules() {}

    public static boolean canEatAtFullHunger(Player player, ItemStack stack) {
        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return false;
            // With all three full-hunger options off, nothing below can allow eating, so it
            // refuses early.
            if (!SpiceOfLifeBerryConfig.SERVER.allowEatingDesiredFoodWhenFull.get()
                    && !SpiceOfLifeBerryConfig.SERVER.allowEatingDesiredCategoryWhenFull.get()
                    && !SpiceOfLifeBerryConfig.SERVER.fullHungerHealingEnabled.get()) {
                return false;
            }
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
        if (FullHungerHealing.canEatForHealingAtFullHunger(player, stack)) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            return PlayerCravings.canEatAtFullHunger(serverPlayer, stack);
        }
        // Off the server, only an uncompleted exact craving counts; desired categories are not
        // checked here.
        try {
            return SpiceOfLifeBerryConfig.SERVER.allowEatingDesiredFoodWhenFull.get()
                    && CravingClientMirror.isUncompletedExactCraving(id.toString());
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }
}
