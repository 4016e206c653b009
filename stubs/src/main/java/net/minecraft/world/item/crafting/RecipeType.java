// Stand-in for Minecraft's RecipeType.
package net.minecraft.world.item.crafting;

/**
 * Only these four types exist, and none is registered, unlike Minecraft's registry-backed
 * RecipeType.
 */
public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<Recipe<?>> CRAFTING = new RecipeType<>("crafting");
    public static final RecipeType<Recipe<?>> SMELTING = new RecipeType<>("smelting");
    public static final RecipeType<Recipe<?>> SMOKING = new RecipeType<>("smoking");
    public static final RecipeType<Recipe<?>> CAMPFIRE_COOKING = new RecipeType<>("campfire_cooking");

    private final String name;

    private RecipeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
