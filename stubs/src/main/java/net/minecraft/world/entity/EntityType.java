// Stand-in for Minecraft's EntityType: the kinds of entity the mod and the host name.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * Lists only thirteen types, most of them typed as plain Mob rather than their own classes, and
 * has no factory, so a type cannot create an entity here.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<Mob> PIG = register("pig");
    public static final EntityType<Mob> COW = register("cow");
    public static final EntityType<Mob> CHICKEN = register("chicken");
    public static final EntityType<Mob> ZOMBIE = register("zombie");
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon");
    public static final EntityType<Mob> WITHER = register("wither");
    public static final EntityType<Mob> ELDER_GUARDIAN = register("elder_guardian");
    public static final EntityType<Mob> WARDEN = register("warden");
    public static final EntityType<Witch> WITCH = register("witch");
    public static final EntityType<ThrownPotion> POTION = register("potion");
    public static final EntityType<Boat> BOAT = register("boat");
    public static final EntityType<ItemEntity> ITEM = register("item");

    private EntityType() {
    }

    private static <T extends Entity> EntityType<T> register(String name) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), new EntityType<>());
    }

    public String getDescriptionId() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this).toLanguageKey("entity");
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
