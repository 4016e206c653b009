// Stand-in for Minecraft's Witch: its ranged attack throws a splash potion of poison at the target.
package net.minecraft.world.entity.monster;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

/**
 * Always throws poison, aimed with no arc; the game picks among several potions by the target's
 * state and distance, and lifts its aim with distance.
 */
public class Witch extends Raider {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    public SoundSource getSoundSource() {
        return SoundSource.HOSTILE;
    }

    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        ItemStack potion = new ItemStack(Items.SPLASH_POTION);
        potion.set(DataComponents.POTION_CONTENTS, PotionContents.EMPTY.withEffectAdded(new MobEffectInstance(MobEffects.POISON, 900)));
        ThrownPotion thrown = new ThrownPotion(level(), this);
        thrown.setItem(potion);
        thrown.shoot(target.getX() - getX(), target.getEyeY() - 1.1D - getY(), target.getZ() - getZ(), 0.75F, 8.0F);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WITCH_THROW, getSoundSource(), 1.0F, 1.0F);
        level().addFreshEntity(thrown);
    }
}
