// Stand-in for NeoForge's DataComponentIngredient: matches an item that carries (at least, unless strict) the stack's data.
package net.neoforged.neoforge.common.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class DataComponentIngredient extends Ingredient {
    private final ItemStack stack;
    private final boolean strict;

    private DataComponentIngredient(boolean strict, ItemStack stack) {
        super(new ItemStack[] {stack.copy()});
        this.strict = strict;
        this.stack = stack.copy();
    }

    public static Ingredient of(boolean strict, ItemStack stack) {
        return new DataComponentIngredient(strict, stack);
    }

    @Override
    public boolean test(ItemStack other) {
        if (other == null || !other.is(stack.getItem())) {
            return false;
        }
        // Non-strict compares only potion contents, for equality; NeoForge checks that the other
        // stack has each of the ingredient's components, with equal values.
        return strict ? ItemStack.isSameItemSameComponents(stack, other)
                : java.util.Objects.equals(other.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS),
                        stack.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS));
    }
}
