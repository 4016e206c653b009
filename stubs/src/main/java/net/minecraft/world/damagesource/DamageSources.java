// Stand-in for Minecraft's DamageSources: damage sources of the level's damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(Registry<DamageType> types) {
        this.types = types;
    }

    public DamageSource source(ResourceLocation typeId, Entity causingEntity) {
        return new DamageSource(types.getHolder(typeId).orElseThrow(() -> new IllegalArgumentException("Unknown damage type " + typeId)), causingEntity);
    }

    /**
     * The stub makes a new source on each call, unlike Minecraft, which builds such fixed sources
     * once.
     */
    public DamageSource starve() {
        return source(ResourceLocation.withDefaultNamespace("starve"), null);
    }

    public DamageSource fall() {
        return source(ResourceLocation.withDefaultNamespace("fall"), null);
    }

    public DamageSource generic() {
        return source(ResourceLocation.withDefaultNamespace("generic"), null);
    }

    public Registry<DamageType> types() {
        return types;
    }
}
