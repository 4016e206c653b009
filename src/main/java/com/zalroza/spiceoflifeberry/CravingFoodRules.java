/*
 * Decides which item IDs may be picked as cravings for a player. filterEligible copies the
 * candidate list, keeping its order and leaving the input unchanged, and drops each ID that
 * isEligible rejects. An ID passes only if it parses, maps to a registry item that
 * FoodDetectionManager treats as food, and gets past two optional config filters: one rejects
 * items CravingUnlockManager reports as cooking inputs, the other rejects foods whose FOOD
 * component lists a harmful effect.
 */
package com.zalroza.spiceoflifeberry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CravingFoodRules {
    private CravingFoodRules() {
    }

    public static List<String> filterEligible(ServerPlayer player, List<String> candidates) {
        List<String> out = new ArrayList<>(candidates);
        out.removeIf(id -> !isEligible(player, id));
        return out;
    }

    public static boolean isEligible(ServerPlayer player, String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) return false;

        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) return false;

        ItemStack stack = new ItemStack(item);
        if (!FoodDetectionManager.isKnownFood(stack)) return false;

        if (SpiceOfLifeBerryConfig.SERVER.requireCookedCravingFood.get()
                && CravingUnlockManager.isCookingInput(player, itemId)) {
            return false;
        }

        if (SpiceOfLifeBerryConfig.SERVER.excludeNegativeEffectCravingFoods.get()
                && hasNegativeFoodEffect(stack, player)) {
            return false;
        }

        return true;
    }

    private static boolean hasNegativeFoodEffect(ItemStack stack, ServerPlayer player) {
        try {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food == null) return false;

            return food.effects().stream().anyMatch(possible -> possible.effect() != null
                    && possible.effect().getEffect().value().getCategory() == MobEffectCategory.HARMFUL);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
