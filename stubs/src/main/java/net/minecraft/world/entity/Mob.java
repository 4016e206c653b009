// Stand-in for Minecraft's Mob: a living entity that drops loot when killed.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private final List<ItemStack> loot = new ArrayList<>();

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** The stacks this mob drops on death (the host sets them as a loot table would). */
    public List<ItemStack> getLoot() {
        return loot;
    }

    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        for (ItemStack stack : loot) {
            pendingDrops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
        }
    }
}
