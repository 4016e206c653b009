/*
 * Takes over the player's food bookkeeping for the mod: how exhaustion comes in, writes to food
 * level from outside, eating, and the per-tick food update. addExhaustion is scaled, turned into
 * direct fractional food drain, or dropped, unless ExhaustionGate is open. setFoodLevel and eat
 * each pair a HEAD hook, which stores the visible and fractional food in the unique fields, with a
 * RETURN hook that uses and then clears that snapshot, so the two must run in that order on the
 * same instance. For server players the tick hook cancels vanilla and runs its own regen and
 * starvation timer on the shadowed tickTimer, with processExhaustion turning stored exhaustion
 * into saturation or food loss. An IllegalStateException while reading config or mod state is
 * swallowed and ends the hook early.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.CompatDebugLog;
import com.zalroza.spiceoflifeberry.DrainModifierRegistry;
import com.zalroza.spiceoflifeberry.ExhaustionGate;
import com.zalroza.spiceoflifeberry.FractionalHunger;
import com.zalroza.spiceoflifeberry.HungerRules;
import com.zalroza.spiceoflifeberry.PlayerCravings;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.zalroza.spiceoflifeberry.StarvationRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
public abstract class FoodDataMixin {
   @Shadow
   private int foodLevel;
   @Shadow
   private float saturationLevel;
   @Shadow
   private float exhaustionLevel;
   @Shadow
   private int tickTimer;
   @Shadow
   private int lastFoodLevel;
   @Unique
   private int spice_of_life_berry$foodTickMode = -1;
   @Unique
   private Player spice_of_life_berry$eatOwner;
   @Unique
   private double spice_of_life_berry$eatBeforeExact;
   @Unique
   private boolean spice_of_life_berry$eatCaptured;
   @Unique
   private int spice_of_life_berry$externalSetBefore;
   @Unique
   private double spice_of_life_berry$externalSetBeforeExact;
   @Unique
   private boolean spice_of_life_berry$externalSetPending;

   @Inject(method = {"addExhaustion"}, at = {@At("HEAD")}, cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$blockVanillaExhaustion(float exhaustion, CallbackInfo ci) {
      try {
         // When the gate is open or the mod is disabled, vanilla addExhaustion runs unchanged.
         if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || ExhaustionGate.isOpen()) {
            return;
         }

         FoodData self = (FoodData)(Object)this;
         Player owner = FractionalHunger.ownerFor(self);
         // In exhaustion-based mode a multiplier of exactly 1 leaves vanilla alone. A positive
         // multiplier adds the scaled amount, capped at 40: 0.1 exhaustion at 1.5 adds 0.15. A
         // zero or negative multiplier drops the exhaustion.
         if (HungerRules.usesExhaustionBasedHungerDrainSafe()) {
            float multiplier = owner instanceof ServerPlayer serverPlayer
                  ? HungerRules.actionExhaustionMultiplierSafe(serverPlayer)
                  : HungerRules.actionExhaustionMultiplierSafe();
            if (multiplier == 1.0F) {
               return;
            }

            if (multiplier > 0.0F) {
               this.exhaustionLevel = Math.min(this.exhaustionLevel + (exhaustion * multiplier), 40.0F);
            }

            ci.cancel();
            return;
         }

         // In direct-drain mode, exhaustion from a non-server owner, or below 0.5 (NaN included),
         // is cancelled and lost.
         if (!(owner instanceof ServerPlayer serverPlayer) || !(exhaustion >= 0.5F)) {
            ci.cancel();
            return;
         }

         // Four exhaustion equals one food point: 2.0 exhaustion at drain multiplier 1 removes 0.5
         // food.
         double foodLoss = Math.max(0.0D, (double)exhaustion / 4.0D)
               * DrainModifierRegistry.getDrainMultiplier(serverPlayer);
         if (foodLoss > 0.0D && FractionalHunger.enabledSafe()) {
            HungerRules.drainFoodDirectly(serverPlayer, foodLoss);
         } else if (foodLoss > 0.0D) {
            PlayerCravings.addPassiveAccumulator(serverPlayer, foodLoss);
         }

         // Even when foodLoss is zero the passive drain for this tick is skipped, so an action
         // does not also trigger the timed drain.
         FractionalHunger.markSkipPassiveDrainThisTick(serverPlayer);
         ci.cancel();
      } catch (IllegalStateException ignored) {
      }
   }

   @Inject(
         method = {"setFoodLevel"},
         at = {@At("HEAD")},
         require = 0
   )
   private void spice_of_life_berry$captureExternalSetFoodLevel(int newFoodLevel, CallbackInfo ci) {
      // The pending flag is cleared before anything else so a leftover flag from an earlier call
      // cannot reach the RETURN hook. Writes the mod makes itself are never captured.
      this.spice_of_life_berry$externalSetPending = false;
      if (FractionalHunger.isSolBerryWrite()) {
         return;
      }

      try {
         if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || !FractionalHunger.enabledSafe()) {
            return;
         }

         Player owner = FractionalHunger.ownerFor((FoodData)(Object)this);
         if (owner == null) {
            return;
         }

         this.spice_of_life_berry$externalSetBefore = this.foodLevel;
         this.spice_of_life_berry$externalSetBeforeExact = FractionalHunger.get(owner);
         this.spice_of_life_berry$externalSetPending = true;
      } catch (IllegalStateException ignored) {
      }
   }

   @Inject(
         method = {"setFoodLevel"},
         at = {@At("RETURN")},
         require = 0
   )
   private void spice_of_life_berry$detectExternalSetFoodLevel(int newFoodLevel, CallbackInfo ci) {
      if (FractionalHunger.isSolBerryWrite()) {
         return;
      }

      try {
         if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || !FractionalHunger.enabledSafe()) {
            return;
         }

         if (!this.spice_of_life_berry$externalSetPending) {
            return;
         }

         this.spice_of_life_berry$externalSetPending = false;
         FoodData self = (FoodData)(Object)this;
         Player owner = FractionalHunger.ownerFor(self);
         if (owner == null) {
            return;
         }

         // Both sides are clamped to 0..20. Example: visible 14 with exact 13.6, then set to 18,
         // gives delta 4 and target 17.6, so the fraction survives the external write.
         int before = Math.max(0, Math.min(20, this.spice_of_life_berry$externalSetBefore));
         int after = Math.max(0, Math.min(20, this.foodLevel));
         int delta = after - before;
         if (delta > 0) {
            double target = Math.min(20.0D, this.spice_of_life_berry$externalSetBeforeExact + (double)delta);
            CompatDebugLog.logExternalSetFoodLevel(
                  owner,
                  before,
                  after,
                  this.spice_of_life_berry$externalSetBeforeExact,
                  target,
                  "add-positive-delta-to-fractional"
            );
            FractionalHunger.markSkipPassiveDrainThisTick(owner);
            // A target this close to 20 counts as full: the visible bar is locked at full and any
            // passive drain built up is reset.
            if (target >= 19.9999) {
               FractionalHunger.lockFullVisible(owner);
               if (owner instanceof ServerPlayer s) {
                  PlayerCravings.resetPassiveAccumulator(s);
               }
            }

            FractionalHunger.set(owner, target);
         } else {
            // A decrease or an unchanged value is not added. The fractional value is reconciled
            // from the visible one instead, and the logged target is only informative.
            CompatDebugLog.logExternalSetFoodLevel(
                  owner,
                  before,
                  after,
                  this.spice_of_life_berry$externalSetBeforeExact,
                  this.spice_of_life_berry$externalSetBeforeExact + (double)delta,
                  delta < 0 ? "reconcile-negative-delta" : "reconcile-zero-delta"
            );
            FractionalHunger.reconcileVanillaVisibleChange(owner);
         }
      } catch (IllegalStateException ignored) {
      } finally {
         // This finally block runs on every exit past the mod-write check, so the snapshot never
         // carries over to the next setFoodLevel call.
         this.spice_of_life_berry$externalSetPending = false;
         this.spice_of_life_berry$externalSetBeforeExact = 0.0D;
      }
   }

   @Inject(method = {"eat(IF)V"}, at = {@At("HEAD")}, require = 0)
    private void spice_of_life_berry$captureVanillaFoodRestore(int foodLevelModifier, float saturationLevelModifier, CallbackInfo ci) {
        // The snapshot is reset first so that an early return leaves eatCaptured false and the
        // RETURN hook skips the fractional update.
        this.spice_of_life_berry$eatOwner = null;
        this.spice_of_life_berry$eatBeforeExact = 0.0D;
        this.spice_of_life_berry$eatCaptured = false;

        try {
            if (!SpiceOfLifeBerryConfig.SERVER.enabled.get() || !FractionalHunger.enabledSafe()) {
                return;
            }

            Player owner = FractionalHunger.ownerFor((FoodData)(Object)this);
            if (owner == null) {
                return;
            }

            // Reconciling before capture makes the stored exact value include any visible change
            // vanilla made since the last sync.
            FractionalHunger.reconcileVanillaVisibleChange(owner);

            this.spice_of_life_berry$eatOwner = owner;
            this.spice_of_life_berry$eatBeforeExact = FractionalHunger.get(owner);
            this.spice_of_life_berry$eatCaptured = true;
        } catch (IllegalStateException ignored) {
        }
    }
   @Inject(method = {"eat(IF)V"}, at = {@At("RETURN")}, require = 0)
   private void spice_of_life_berry$removeFoodSaturation(int foodLevelModifier, float saturationLevelModifier,
                                                         CallbackInfo ci) {
      try {
         if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
            return;
         }

         FoodData self = (FoodData)(Object)this;
         // The eat is recorded and then applied against the exact value from before eating. This
         // only happens when HEAD captured an owner.
         if (this.spice_of_life_berry$eatCaptured && this.spice_of_life_berry$eatOwner != null) {
            FractionalHunger.recordVanillaEat(
                  this.spice_of_life_berry$eatOwner,
                  foodLevelModifier,
                  saturationLevelModifier,
                  this.foodLevel,
                  this.spice_of_life_berry$eatBeforeExact
            );
            FractionalHunger.applyVanillaEat(
                  this.spice_of_life_berry$eatOwner,
                  foodLevelModifier,
                  this.spice_of_life_berry$eatBeforeExact
            );
         }
         // The saturation policy runs after every eat while the mod is enabled, even when no
         // snapshot was taken.
         HungerRules.applySaturationPolicy(self, this.foodLevel);
      } catch (IllegalStateException ignored) {
      } finally {
         this.spice_of_life_berry$eatOwner = null;
         this.spice_of_life_berry$eatBeforeExact = 0.0D;
         this.spice_of_life_berry$eatCaptured = false;
      }
   }

   @Inject(method = {"tick"}, at = {@At("HEAD")}, cancellable = true,
         require = 0
   )
   private void spice_of_life_berry$replaceFoodTick(Player playerBase, CallbackInfo ci) {
      try {
         // If config is not loaded yet or the mod is disabled, vanilla tick runs.
         if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) {
            return;
         }
      } catch (IllegalStateException notLoadedYet) {
         return;
      }

      // Only server players get the replacement tick. Other players, such as client-side ones,
      // keep vanilla tick.
      if (playerBase instanceof ServerPlayer player) {
         ci.cancel();
         FractionalHunger.registerOwner(player);
         FractionalHunger.reconcileVanillaVisibleChange(player);
         Difficulty difficulty = player.level().getDifficulty();
         this.lastFoodLevel = this.foodLevel;
         HungerRules.applySaturationPolicy((FoodData)(Object)this, this.foodLevel);
         // In direct-drain mode exhaustion was already turned into food loss in addExhaustion, so
         // anything left here is zeroed.
         if (HungerRules.usesExhaustionBasedHungerDrainSafe()) {
            this.spice_of_life_berry$processExhaustion(player, difficulty);
         } else {
            this.exhaustionLevel = 0.0F;
         }

         boolean naturalRegen = player.level().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION);
         double currentFood = HungerRules.currentFood(player);
         double regenMultiplier = HungerRules.regenMultiplier(player);
         // Regen needs the natural regeneration rule, a positive multiplier, some food and missing
         // health. Otherwise zero food means starving and anything else is idle.
         int mode = naturalRegen && regenMultiplier > 0.0D && currentFood > 0.0D && player.isHurt()
               ? 1
               : (currentFood <= 0.0D ? 2 : 0);
         if (mode != this.spice_of_life_berry$foodTickMode) {
            this.tickTimer = 0;
            this.spice_of_life_berry$foodTickMode = mode;
         }

         if (mode == 1) {
            ++this.tickTimer;
            // Heals one point every round(80 / multiplier) ticks, at least 1: multiplier 2 gives
            // 40 ticks, 0.5 gives 160. regenMultiplier is positive in this mode.
            int interval = Math.max(1, (int)Math.round(80.0D / regenMultiplier));
            if (this.tickTimer >= interval) {
               player.heal(1.0F);
               HungerRules.addNaturalRegenExhaustion(player);
               this.tickTimer = 0;
            }
         } else if (mode == 2) {
            ++this.tickTimer;
            // Every 80 starving ticks, 1 damage is dealt unless suppressed. It needs health above
            // 10, or Hard difficulty, or Normal difficulty with health above 1, so Easy stops at
            // 10 and Normal at 1.
            if (this.tickTimer >= 80) {
               if (!StarvationRules.shouldSuppressVanillaStarveDamage(player)
                     && (player.getHealth() > 10.0F || difficulty == Difficulty.HARD
                     || player.getHealth() > 1.0F && difficulty == Difficulty.NORMAL)) {
                  player.hurt(player.damageSources().starve(), 1.0F);
               }

               this.tickTimer = 0;
            }
         } else {
            this.tickTimer = 0;
         }
      }
   }

   @Unique
   private void spice_of_life_berry$processExhaustion(ServerPlayer player, Difficulty difficulty) {
      // On Peaceful, exhaustion is dropped without any cost.
      if (difficulty == Difficulty.PEACEFUL) {
         this.exhaustionLevel = 0.0F;
      } else {
         int safety = 0;

         // Each 4 exhaustion uses up one saturation point first and food only when saturation is
         // zero. The loop runs at most 64 times per tick, and the rest stays for later ticks.
         while (this.exhaustionLevel >= 4.0F && safety++ < 64) {
            this.exhaustionLevel -= 4.0F;
            if (this.saturationLevel > 0.0F) {
               this.saturationLevel = Math.max(0.0F, this.saturationLevel - 1.0F);
               HungerRules.applySaturationPolicy((FoodData)(Object)this, this.foodLevel);
            } else {
               double drainMultiplier = DrainModifierRegistry.getDrainMultiplier(player);
               if (drainMultiplier > 0.0D) {
                  HungerRules.drainFoodDirectly(player, 1.0D * drainMultiplier);
                  // The shadowed foodLevel is read again so that this field and the following
                  // saturation policy see the value after draining.
                  this.foodLevel = player.getFoodData().getFoodLevel();
               }

               HungerRules.applySaturationPolicy((FoodData)(Object)this, this.foodLevel);
            }
         }

      }
   }
}
