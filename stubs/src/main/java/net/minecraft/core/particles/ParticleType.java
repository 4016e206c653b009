// Stand-in for Minecraft's ParticleType.
package net.minecraft.core.particles;

/**
 * Prints its registered id.
 */
public class ParticleType<T extends ParticleOptions> {
    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(this));
    }
}
