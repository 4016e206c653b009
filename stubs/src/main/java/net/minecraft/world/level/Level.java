// Stand-in for Minecraft's Level: one dimension with its entities, sharing the world's clock, difficulty and rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final LevelData levelData;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    /** Sounds played in this level, kept so the host can print them ("id volume pitch"). */
    public final List<String> playedSounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide, LevelData levelData, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.levelData = levelData;
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources(registryAccess.registryOrThrow(Registries.DAMAGE_TYPE));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return levelData.gameTime;
    }

    public long getDayTime() {
        return levelData.dayTime;
    }

    public void setDayTime(long dayTime) {
        levelData.dayTime = dayTime;
    }

    public Difficulty getDifficulty() {
        return levelData.difficulty;
    }

    public GameRules getGameRules() {
        return levelData.gameRules;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public abstract List<? extends Player> players();

    /**
     * This always returns true and adds the entity without checking for duplicates, unlike
     * Minecraft's server level, which can refuse an entity whose UUID is already present.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /**
     * The sound is only recorded as text and the position, excluded player and source are ignored,
     * whereas Minecraft's server level sends it to players near the position.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound.getLocation() + " " + volume + " " + pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
