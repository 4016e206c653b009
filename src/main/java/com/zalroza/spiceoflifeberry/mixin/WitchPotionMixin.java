/*
 * Lets a witch's ranged attack on the server sometimes throw a splash potion of hunger or nausea
 * instead of its usual potion. The target must be a living non-raider in sight. Each effect must
 * be enabled in the config, read through the two guarded getters. It must also be absent from the
 * target. One random roll then picks hunger, nausea or neither, and only a custom throw cancels
 * the vanilla method.
 */
package com.zalroza.spiceoflifeberry.mixin;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Witch.class)
public abstract class WitchPotionMixin {
    /**
     * At 20 ticks per second, 500 ticks is 25 seconds of Hunger at amplifier 0 (level I).
     */
    private static final int HUNGER_WITCH_DURATION_TICKS = 500;
    /**
     * 200 ticks is 10 seconds of Nausea at amplifier 0.
     */
    private static final int NAUSEA_WITCH_DURATION_TICKS = 200;

    @Inject(method = "performRangedAttack", at = @At("HEAD"), cancellable = true)
    private void solberry$tryThrowHungerOrNausea(LivingEntity target, float distanceFactor, CallbackInfo ci) {
        Witch self = (Witch)(Object)this;
        // Spawning the potion and playing the sound need the ServerLevel bound here, so on the
        // client the vanilla attack runs untouched.
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        // Raiders are allies; vanilla throws them a healing or regeneration potion.
        if (target == null || target instanceof Raider || !target.isAlive() || !self.hasLineOfSight(target)) {
            // Every early return leaves the callback uncancelled, so vanilla performs its normal
            // attack.
            return;
        }

        boolean hungerEnabled = hungerWitchThrowsEnabledSafe();
        boolean nauseaEnabled = nauseaWitchThrowsEnabledSafe();
        // An effect the target already has is never thrown again, so a target with both effects
        // only ever gets the vanilla throw.
        boolean hungerAllowed = hungerEnabled && !target.hasEffect(MobEffects.HUNGER);
        boolean nauseaAllowed = nauseaEnabled && !target.hasEffect(MobEffects.CONFUSION);
        if (!hungerAllowed && !nauseaAllowed) {
            return;
        }

        // The thresholds overlap. With both effects allowed, hunger gets 25%, nausea 15% (roll
        // 0.25 to 0.40) and vanilla 60%. With only nausea allowed, nausea gets the whole 40%.
        double roll = self.getRandom().nextDouble();
        MobEffectInstance effectToThrow = null;
        if (hungerAllowed && roll < 0.25D) {
            effectToThrow = new MobEffectInstance(MobEffects.HUNGER, HUNGER_WITCH_DURATION_TICKS, 0);
        } else if (nauseaAllowed && roll < 0.40D) {
            effectToThrow = new MobEffectInstance(MobEffects.CONFUSION, NAUSEA_WITCH_DURATION_TICKS, 0);
        }

        if (effectToThrow == null) {
            return;
        }

        // The two-argument constructor spawns the potion at the witch, which is where its getY()
        // below is measured from.
        ThrownPotion potion = new ThrownPotion(level, self);
        potion.setItem(solberry$splashPotion(effectToThrow));
        potion.setOwner(self);

        // Adding the target's current velocity aims at where it will be one tick later.
        double deltaX = target.getX() + target.getDeltaMovement().x - self.getX();
        double deltaZ = target.getZ() + target.getDeltaMovement().z - self.getZ();
        double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double deltaY = target.getEyeY() - 1.1D - potion.getY();
        // The upward term adds 20% of the horizontal distance to arc the throw: a target 10 blocks
        // away gets +2.0 on Y. The speed is 0.75 and the spread is 8.
        potion.shoot(deltaX, deltaY + horizontal * 0.2D, deltaZ, 0.75F, 8.0F);
        if (!self.isSilent()) {
            // The pitch varies randomly between 0.8 and 1.2.
            level.playSound(null, self.getX(), self.getY(), self.getZ(), SoundEvents.WITCH_THROW, self.getSoundSource(), 1.0F, 0.8F + self.getRandom().nextFloat() * 0.4F);
        }
        level.addFreshEntity(potion);
        // Cancelling only after the spawn stops vanilla from throwing a second potion in the same
        // attack.
        ci.cancel();
    }

    /**
     * Builds the splash potion item, adding the one effect to whatever contents the fresh stack
     * already carries (or EMPTY if it carries none).
     */
    private static ItemStack solberry$splashPotion(MobEffectInstance effect) {
        ItemStack stack = new ItemStack(Items.SPLASH_POTION);
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        stack.set(DataComponents.POTION_CONTENTS, contents.withEffectAdded(effect));
        return stack;
    }

    /**
     * When the config is not loaded yet, get() throws IllegalStateException and the throw is
     * treated as enabled. The nausea getter below works the same way.
     */
    private static boolean hungerWitchThrowsEnabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.hungerPotionWitchThrowsEnabled.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    private static boolean nauseaWitchThrowsEnabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.nauseaPotionWitchThrowsEnabled.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }
}
