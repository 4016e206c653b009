/*
 * Changes two FoodProperties getters: nutrition can be replaced by a per-consumption override, and
 * saturation can be reported as zero.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.FoodItemRules;
import com.zalroza.spiceoflifeberry.HungerRules;

import java.util.OptionalInt;

import net.minecraft.world.food.FoodProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FoodProperties.class)
public abstract class FoodPropertiesMixin {
   @Inject(
         method = {"nutrition"},
         at = {@At("HEAD")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$overrideConsumedNutrition(CallbackInfoReturnable<Integer> cir) {
      // The override applies only when it is not bypassed and the consumed stack is not
      // data-sensitive. An empty override keeps vanilla's value.
      if (!FoodItemRules.bypassesActiveNutritionOverride()) {
         if (!FoodItemRules.activeConsumedStackIsDataSensitive()) {
            OptionalInt override = FoodItemRules.activeNutritionOverride();
            if (override.isPresent()) {
               cir.setReturnValue(override.getAsInt());
            }
         }
      }
   }

   @Inject(
         method = {"saturation"},
         at = {@At("HEAD")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$hideDisabledVanillaSaturationModifier(CallbackInfoReturnable<Float> cir) {
      // While hiding is on, every caller of saturation() sees 0 instead of the item's own value.
      if (HungerRules.hideVanillaSaturationValuesSafe()) {
         cir.setReturnValue(0.0F);
      }
   }
}
