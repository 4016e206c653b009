// Stand-in for Minecraft's ResourceManager: assets/<namespace>/<path> read from the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    ResourceManager CLASS_PATH = id -> {
        // The stub reads only the class path, not resource packs.
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return loader.getResource(name) == null ? Optional.empty() : Optional.of(new Resource(() -> loader.getResourceAsStream(name)));
    };

    Optional<Resource> getResource(ResourceLocation id);
}
