// Stand-in for Minecraft's PotionBrewing: the brewing recipes registered through NeoForge, and the brew itself.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.brewing.IBrewingRecipe;

public final class PotionBrewing {
    private final List<IBrewingRecipe> recipes;

    private PotionBrewing(List<IBrewingRecipe> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public List<IBrewingRecipe> getRecipes() {
        return recipes;
    }

    /** The first recipe that takes this bottle and reagent; EMPTY when none does. */
    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        for (IBrewingRecipe recipe : recipes) {
            ItemStack out = recipe.getOutput(potion, ingredient);
            if (!out.isEmpty()) {
                return out;
            }
        }
        return ItemStack.EMPTY;
    }

    public static final class Builder {
        private final List<IBrewingRecipe> recipes = new ArrayList<>();

        public void addRecipe(IBrewingRecipe recipe) {
            recipes.add(recipe);
        }

        public PotionBrewing build() {
            return new PotionBrewing(recipes);
        }
    }
}
