// Stand-in for Minecraft's Raider: a mob of a raid (the witch is one); raiders are allies of each other.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class Raider extends Mob {
    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }
}
