// Stand-in for Minecraft's ThrownPotion: on its next tick it splashes, giving its effects to the players in the level.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

public class ThrownPotion extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private Entity owner;

    public ThrownPotion(Level level, LivingEntity shooter) {
        super(EntityType.POTION, level);
        this.owner = shooter;
        setPos(shooter.getX(), shooter.getEyeY() - 0.1D, shooter.getZ());
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        setDeltaMovement(x, y, z);
    }

    /**
     * Splashes on its first tick, giving each effect in full to every player in the level, unlike
     * Minecraft's potion, which flies until it hits and scales effects by distance.
     */
    @Override
    public void tick() {
        super.tick();
        PotionContents contents = item.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        for (Player player : level().players()) {
            for (MobEffectInstance effect : contents.getAllEffects()) {
                player.addEffect(new MobEffectInstance(effect));
            }
        }
        discard();
        level().getEntities().remove(this);
    }
}
