// Stand-in for Minecraft's RegistryAccess: the level's data-driven registries (damage types here).
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries;

    public RegistryAccess(Map<ResourceKey<?>, Registry<?>> registries) {
        this.registries = registries;
    }

    /** The registries a world loads from its data: the vanilla damage types. */
    public static RegistryAccess vanilla() {
        Registry<DamageType> damageTypes = new Registry<>(Registries.DAMAGE_TYPE, null);
        for (String id : new String[] {"generic", "fall", "starve", "out_of_world", "player_attack", "mob_attack",
                "drown", "in_fire", "lava", "magic", "fly_into_wall", "cactus"}) {
            // Every type gets exhaustion 0.1 here, while the game gives each damage type its own
            // exhaustion, several of them zero.
            Registry.register(damageTypes, ResourceLocation.withDefaultNamespace(id), new DamageType(id, 0.1F));
        }
        return new RegistryAccess(Map.of(Registries.DAMAGE_TYPE, damageTypes));
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return (Registry<E>) registry;
    }
}
