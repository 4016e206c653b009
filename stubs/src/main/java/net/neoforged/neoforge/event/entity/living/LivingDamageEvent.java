// Stand-in for NeoForge's LivingDamageEvent (the Post phase: damage already taken).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    private final float damage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float damage) {
        super(entity);
        this.source = source;
        this.damage = damage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return damage;
    }

    /**
     * Same value as getNewDamage here; NeoForge gives the damage before reductions.
     */
    public float getOriginalDamage() {
        return damage;
    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source, damage);
        }
    }
}
