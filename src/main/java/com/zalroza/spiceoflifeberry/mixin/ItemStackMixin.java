/*
 * Lets the mod set the stack size limit and use animation for each stack, leaving vanilla's value
 * when no rule applies.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.FoodItemRules;

import java.util.OptionalInt;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackMixin {
   @Inject(
         method = {"getMaxStackSize"},
         at = {@At("RETURN")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$limitFoodStackSize(CallbackInfoReturnable<Integer> cir) {
      ItemStack self = (ItemStack)(Object)this;
      // Unlike the item-level default, this works on the real stack, so the limit can depend on
      // the stack's own data.
      OptionalInt limit = FoodItemRules.maxStackSize(self);
      if (limit.isPresent()) {
         cir.setReturnValue(limit.getAsInt());
      }
   }

   @Inject(
         method = {"getUseAnimation"},
         at = {@At("RETURN")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$manualFoodUseAnimation(CallbackInfoReturnable<UseAnim> cir) {
      ItemStack self = (ItemStack)(Object)this;
      if (FoodItemRules.isManualEdibleNonFood(self)) {
         // Manual edible non-food items show the eating animation, which matches the eating that
         // ItemMixin starts for them.
         cir.setReturnValue(UseAnim.EAT);
      }
   }
}
