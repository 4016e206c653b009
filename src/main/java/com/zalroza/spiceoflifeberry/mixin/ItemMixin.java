/*
 * Hooks Item use, finishing, use duration and default stack size for the mod's food rules.
 * finishUsingItem opens a consumed-stack context at HEAD and the RETURN hook clears it, so the
 * context spans vanilla's finishing logic. Stacks marked as manual edible non-food are handled
 * entirely in the HEAD hooks: use starts eating them and finishUsingItem adds their food.
 * Full-hunger eating and nausea blocking go through the redirect of canEat inside use.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.FoodFullEatingRules;
import com.zalroza.spiceoflifeberry.FoodItemRules;
import com.zalroza.spiceoflifeberry.HungerRules;
import com.zalroza.spiceoflifeberry.NauseaRules;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public abstract class ItemMixin {
   @Inject(
         method = {"finishUsingItem"},
         at = {@At("HEAD")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$beginConsumedFoodStackContext(ItemStack stack, Level level, LivingEntity entity,
                                                                  CallbackInfoReturnable<ItemStack> cir) {
      // A manual edible non-food skips vanilla finishing. The context is cleared first because it
      // was never opened for this stack.
      if (FoodItemRules.isManualEdibleNonFood(stack)) {
         FoodItemRules.clearConsumedStackContext();
         if (entity instanceof ServerPlayer player) {
            double nutrition = Math.max(0.0D, FoodItemRules.effectiveNutrition(player, stack));
            // Food is added only when nutrition is positive and the player is not full. The stack
            // is still used up either way.
            if (nutrition > 0.0D && player.canEat(false)) {
               HungerRules.addFood(player, nutrition);
               HungerRules.keepSaturationFromReplacingHunger(player);
            }

            // Creative players keep the item.
            if (!player.getAbilities().instabuild) {
               stack.shrink(1);
            }
         }

         // The same stack, possibly shrunk, is returned as the result.
         cir.setReturnValue(stack);
      } else {
         FoodItemRules.beginConsumedStackContext(stack);
      }
   }

   @Inject(
         method = {"finishUsingItem"},
         at = {@At("RETURN")},
         require = 0
   )
   private void spice_of_life_berry$clearConsumedFoodStackContext(ItemStack stack, Level level, LivingEntity entity,
                                                                  CallbackInfoReturnable<ItemStack> cir) {
      FoodItemRules.clearConsumedStackContext();
   }

   @Inject(
         method = {"use"},
         at = {@At("HEAD")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$useManualNonFood(Level level, Player player, InteractionHand hand,
                                                     CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
      ItemStack stack = player.getItemInHand(hand);
      if (FoodItemRules.isManualEdibleNonFood(stack)) {
         // Nausea fails the use. A full player without a full-hunger exception falls through to
         // vanilla use. Otherwise eating starts here and vanilla is skipped.
         if (NauseaRules.blocksEating(player)) {
            cir.setReturnValue(InteractionResultHolder.fail(stack));
         } else if (!player.canEat(false) && !FoodFullEatingRules.canEatAtFullHunger(player, stack)) {
         } else {
            player.startUsingItem(hand);
            cir.setReturnValue(InteractionResultHolder.consume(stack));
         }
      }
   }

   /**
    * Food eat times follow the mod's multipliers, on the client and the server alike.
    */
   @Inject(
         method = {"getUseDuration"},
         at = {@At("RETURN")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$adjustFoodUseDuration(ItemStack stack, LivingEntity entity, CallbackInfoReturnable<Integer> cir) {
      // The value vanilla computed is passed in, and the mod's result replaces it.
      cir.setReturnValue(FoodItemRules.adjustedUseDuration(stack, entity, cir.getReturnValue()));
   }

   @Inject(
         method = {"getDefaultMaxStackSize"},
         at = {@At("RETURN")},
         cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$limitDefaultFoodStackSize(CallbackInfoReturnable<Integer> cir) {
      Item self = (Item)(Object)this;
      // A one-item probe stack is built so the stack-based rules can answer for the item type.
      ItemStack probe = new ItemStack(self);
      OptionalInt limit = FoodItemRules.maxStackSize(probe);
      if (limit.isPresent()) {
         cir.setReturnValue(limit.getAsInt());
      }
   }

  @Redirect(
        method = {"use"},
        at = @At(
              value = "INVOKE",
              target = "Lnet/minecraft/world/entity/player/Player;canEat(Z)Z"
        ),
        require = 0
    )
    private boolean spice_of_life_berry$allowOnlyActiveDesiredFoodAtFullHunger(
        Player player,
        boolean canAlwaysEat,
        Level level,
        Player originalPlayer,
        InteractionHand hand
    ) {
        // Nausea blocks before the normal check, so a player who could otherwise always eat is
        // still refused.
        if (NauseaRules.blocksEating(player)) {
            return false;
        }

        if (player.canEat(canAlwaysEat)) {
            return true;
        }

        ItemStack stack = player.getItemInHand(hand);
        // When vanilla would refuse, the held stack may still be eaten at full hunger under the
        // mod's rules.
        return FoodFullEatingRules.canEatAtFullHunger(player, stack);
    }
}
