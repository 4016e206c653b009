// Stand-in for Minecraft's Entity: position, motion, the movement states the mod reads, vehicle and persistent data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Movement and water states are plain flags that only their setters change, where the game works
 * them out from the world as the entity moves.
 */
public abstract class Entity extends AttachmentHolder {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private CompoundTag persistentData = new CompoundTag();
    private final RandomSource random = RandomSource.create();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int tickCount;
    public boolean hurtMarked;
    public boolean hasImpulse;
    /**
     * Starts true, where the game's entity starts off the ground until it first moves.
     */
    private boolean onGround = true;
    private boolean inWater;
    private boolean underWater;
    private boolean inLava;
    private boolean swimming;
    private boolean sprinting;
    private boolean silent;
    private boolean removed;
    private int airSupply = 300;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public void setPersistentData(CompoundTag data) {
        this.persistentData = data;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        // A fixed 1.62 above the feet for every entity, where the game uses each entity's own eye
        // height for its pose.
        return position.y + 1.62D;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isUnderWater() {
        return underWater;
    }

    /** Puts the entity in or out of water; under water implies in water. */
    public void setInWater(boolean inWater, boolean underWater) {
        this.inWater = inWater || underWater;
        this.underWater = underWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public void setInLava(boolean inLava) {
        this.inLava = inLava;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSilent() {
        return silent;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public boolean startRiding(Entity target) {
        // Always succeeds and returns true, where the game can refuse a mount and return false.
        stopRiding();
        this.vehicle = target;
        target.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void tick() {
        tickCount++;
    }
}
