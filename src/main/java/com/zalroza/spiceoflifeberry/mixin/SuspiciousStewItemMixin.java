/*
 * Suspicious stew eating is wrapped so that the stew's custom data survives the vanilla return
 * value. The HEAD hook copies a suspicious stew before vanilla consumes it, stores the copy in a
 * per-thread slot and opens the consumed-stack context in FoodItemRules. The RETURN hook then
 * reads the slot, clears it and closes that context. If the returned stack is still a suspicious
 * stew but has lost data the original had, it is replaced. The HEAD hook must therefore run before
 * the RETURN hook on the same thread.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.FoodItemRules;
import com.zalroza.spiceoflifeberry.ItemStackDataSafety;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SuspiciousStewItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SuspiciousStewItem.class)
public abstract class SuspiciousStewItemMixin {
    /**
     * Per-thread so the HEAD and RETURN hooks of one call share the snapshot without other threads
     * seeing it; it is set only when the input is a suspicious stew.
     */
    private static final ThreadLocal<ItemStack> SOLBERRY_ORIGINAL_STEW = new ThreadLocal<>();

    @Inject(method = "finishUsingItem", at = @At("HEAD"), require = 0)
    private void spice_of_life_berry$rememberRealSuspiciousStew(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        if (ItemStackDataSafety.isSuspiciousStew(stack)) {
            // Copied before vanilla shrinks or alters the stack, so the snapshot keeps the
            // pre-eating count and data.
            ItemStack original = stack.copy();
            SOLBERRY_ORIGINAL_STEW.set(original);
            FoodItemRules.beginConsumedStackContext(original);
        }
    }

    @Inject(method = "finishUsingItem", at = @At("RETURN"), cancellable = true, require = 0)
    private void spice_of_life_berry$preventPlainSuspiciousStewReturn(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack original = SOLBERRY_ORIGINAL_STEW.get();
        // Cleared before any early return, so a stale snapshot or context never carries into the
        // next call.
        SOLBERRY_ORIGINAL_STEW.remove();
        FoodItemRules.clearConsumedStackContext();

        if (original == null || original.isEmpty() || !ItemStackDataSafety.isSuspiciousStew(original)) {
            return;
        }

        ItemStack result = cir.getReturnValue();
        if (result == null || result.isEmpty()) {
            return;
        }

        if (!ItemStackDataSafety.isSuspiciousStew(result)) {
            return;
        }

        boolean originalHadData = ItemStackDataSafety.hasCustomData(original);
        boolean resultHasData = ItemStackDataSafety.hasCustomData(result);
        // Acts only when data was lost: original with custom data and result without it goes on,
        // while any other combination keeps vanilla's result.
        if (!originalHadData || resultHasData) {
            return;
        }

        // When the entity is a Player whose getAbilities().instabuild is set, the result is a copy of
        // the original with a count of at least 1.
        if (entity instanceof Player player && player.getAbilities().instabuild) {
            // Preserve the original stew.
            ItemStack preserved = original.copy();
            // The result is non-empty here, so this count copies the result's count.
            preserved.setCount(Math.max(1, result.getCount()));
            cir.setReturnValue(preserved);
            return;
        }

        // Every other holder gets a fresh Items.BOWL stack instead of the data-less stew.
        cir.setReturnValue(new ItemStack(Items.BOWL));
    }
}
