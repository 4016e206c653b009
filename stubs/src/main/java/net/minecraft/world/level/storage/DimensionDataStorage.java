// Stand-in for Minecraft's DimensionDataStorage: saved data by name, read from and written to <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public final class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData existing = cache.get(name);
        if (existing == null) {
            Path file = dataFolder.resolve(name + ".dat");
            existing = Files.exists(file)
                    ? factory.deserializer().apply(NbtIo.read(file).getCompound("data"), registries)
                    : factory.constructor().get();
            cache.put(name, existing);
        }
        return (T) existing;
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            // The file holds only this data compound, with no DataVersion tag like the one
            // Minecraft writes and checks when reading.
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            NbtIo.write(root, dataFolder.resolve(name + ".dat"));
            data.setDirty(false);
        });
    }
}
