// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mod and its config name.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only six particles, each a SimpleParticleType under the default namespace, when the
 * class first loads; the game has many more.
 */
public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType HEART = register("heart");
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType COMPOSTER = register("composter");
    public static final SimpleParticleType END_ROD = register("end_rod");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType());
    }
}
