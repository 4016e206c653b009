// Stand-in for Minecraft's RecipeManager: a few vanilla food recipes (crafting and cooking).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Unlike Minecraft's, which loads recipes from data packs when they reload, this stub holds a
 * fixed list built in its constructor and nothing ever adds to or clears it.
 */
public final class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        add("bread", RecipeType.CRAFTING, Items.BREAD, Items.WHEAT, Items.WHEAT, Items.WHEAT);
        add("cookie", RecipeType.CRAFTING, Items.COOKIE, Items.WHEAT, Items.COCOA_BEANS, Items.WHEAT);
        add("pumpkin_pie", RecipeType.CRAFTING, Items.PUMPKIN_PIE, Items.PUMPKIN, Items.SUGAR, Items.EGG);
        add("cake", RecipeType.CRAFTING, Items.CAKE, Items.MILK_BUCKET, Items.SUGAR, Items.EGG, Items.WHEAT);
        add("mushroom_stew", RecipeType.CRAFTING, Items.MUSHROOM_STEW, Items.BROWN_MUSHROOM, Items.RED_MUSHROOM, Items.BOWL);
        add("golden_apple", RecipeType.CRAFTING, Items.GOLDEN_APPLE, Items.APPLE, Items.DIAMOND);
        add("baked_potato", RecipeType.SMELTING, Items.BAKED_POTATO, Items.POTATO);
        add("cooked_beef", RecipeType.SMELTING, Items.COOKED_BEEF, Items.BEEF);
        add("cooked_beef_from_smoking", RecipeType.SMOKING, Items.COOKED_BEEF, Items.BEEF);
        add("cooked_porkchop", RecipeType.SMELTING, Items.COOKED_PORKCHOP, Items.PORKCHOP);
        add("cooked_chicken", RecipeType.SMELTING, Items.COOKED_CHICKEN, Items.CHICKEN);
        add("cooked_mutton", RecipeType.SMELTING, Items.COOKED_MUTTON, Items.MUTTON);
        add("cooked_rabbit", RecipeType.SMELTING, Items.COOKED_RABBIT, Items.RABBIT);
        add("cooked_cod", RecipeType.SMELTING, Items.COOKED_COD, Items.COD);
        add("cooked_cod_from_campfire_cooking", RecipeType.CAMPFIRE_COOKING, Items.COOKED_COD, Items.COD);
        add("cooked_salmon", RecipeType.SMELTING, Items.COOKED_SALMON, Items.SALMON);
    }

    /**
     * Each input becomes one single-item ingredient with no grid shape or counts, so shaped and
     * shapeless recipes look the same, and some lists differ from vanilla's recipes.
     */
    private void add(String name, RecipeType<?> type, Item result, Item... inputs) {
        NonNullList<Ingredient> ingredients = NonNullList.withSize(inputs.length, Ingredient.EMPTY);
        for (int i = 0; i < inputs.length; i++) {
            ingredients.set(i, Ingredient.of(inputs[i]));
        }
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(name), new Recipe<Object>() {
            @Override
            public RecipeType<?> getType() {
                return type;
            }

            @Override
            public NonNullList<Ingredient> getIngredients() {
                return ingredients;
            }

            @Override
            public ItemStack getResultItem(HolderLookup.Provider registries) {
                return new ItemStack(result);
            }
        }));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }
}
