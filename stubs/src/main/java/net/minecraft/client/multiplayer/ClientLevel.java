// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension; particles and local sounds are kept for the host.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    /** Particles added on this level ("id x y z"), for the host to print. */
    public final List<String> addedParticles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, LevelData levelData, RegistryAccess registryAccess) {
        super(dimension, true, levelData, registryAccess);
    }

    @Override
    public List<LocalPlayer> players() {
        List<LocalPlayer> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof LocalPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Nothing spawns, unlike Minecraft; the velocity is dropped and the coordinates keep two
        // decimals.
        addedParticles.add(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType()) + String.format(Locale.ROOT, " %.2f %.2f %.2f", x, y, z));
    }

    /**
     * Logged, not played as in Minecraft; the position, source and delay are ignored.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playedSounds.add(sound.getLocation() + " " + volume + " " + pitch);
    }
}
