// Stand-in for Minecraft's Recipe: its type, ingredients and result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T> {
    RecipeType<?> getType();

    NonNullList<Ingredient> getIngredients();

    ItemStack getResultItem(HolderLookup.Provider registries);
}
