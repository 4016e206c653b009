/*
 * Keeps one world-wide record in the overworld's saved-data storage: a progression-unlocked flag,
 * the last processed world day, and an ordered list of recent craving IDs. The game saves it
 * through save() and reads it back with load(). Each setter calls setDirty only when the value
 * really changes. pushRecentCravings puts new entries ahead of older ones, drops duplicates and
 * caps the size.
 */
package com.zalroza.spiceoflifeberry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class SpiceOfLifeBerryWorldData extends SavedData {
    private static final String DATA_ID = "spice_of_life_berry_world";
    private static final String PROGRESSION_UNLOCKED = "ProgressionUnlocked";
    private static final String RECENT_CRAVINGS = "RecentCravings";
    private static final String LAST_WORLD_DAY = "LastWorldDay";

    private boolean progressionUnlocked;
    /**
     * Fresh data starts at -1. A saved tag without this key loads as 0, because
     * CompoundTag.getLong defaults to zero.
     */
    private long lastWorldDay = -1L;
    /**
     * A LinkedHashSet keeps the newest-first order from pushRecentCravings and rejects duplicates.
     */
    private final LinkedHashSet<String> recentCravings = new LinkedHashSet<>();

    /**
     * Data is always attached to the overworld, so every dimension shares one instance.
     * computeIfAbsent builds an empty instance or loads the saved one under DATA_ID, and throws if
     * the overworld is not loaded yet.
     */
    public static SpiceOfLifeBerryWorldData get(MinecraftServer server) {
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is not available for Spice of Life Berry world data");
        }
        return overworld.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                SpiceOfLifeBerryWorldData::new,
                SpiceOfLifeBerryWorldData::load
        ), DATA_ID);
    }

    public static SpiceOfLifeBerryWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        SpiceOfLifeBerryWorldData data = new SpiceOfLifeBerryWorldData();
        data.progressionUnlocked = tag.getBoolean(PROGRESSION_UNLOCKED);
        data.lastWorldDay = tag.getLong(LAST_WORLD_DAY);
        // If the key is missing or holds another type, getList returns an empty list, so old saves
        // load with no cravings.
        ListTag list = tag.getList(RECENT_CRAVINGS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            String value = list.getString(i);
            // Blank strings are skipped, so the set only holds non-blank IDs.
            if (!value.isBlank()) {
                data.recentCravings.add(value);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean(PROGRESSION_UNLOCKED, progressionUnlocked);
        tag.putLong(LAST_WORLD_DAY, lastWorldDay);
        ListTag list = new ListTag();
        for (String value : recentCravings) {
            list.add(StringTag.valueOf(value));
        }
        tag.put(RECENT_CRAVINGS, list);
        return tag;
    }

    public boolean progressionUnlocked() {
        return progressionUnlocked;
    }

    public void setProgressionUnlocked(boolean value) {
        if (progressionUnlocked != value) {
            progressionUnlocked = value;
            setDirty();
        }
    }

    public long lastWorldDay() {
        return lastWorldDay;
    }

    public void setLastWorldDay(long day) {
        if (lastWorldDay != day) {
            lastWorldDay = day;
            setDirty();
        }
    }

    public List<String> recentCravings() {
        // The caller gets a copy, so changing the returned list does not touch the stored set.
        return new ArrayList<>(recentCravings);
    }

    /**
     * For example, stored [a, b, c], new [c, d] and maxItems 3 merge to c, d, a, b and keep c, d,
     * a. Null or blank values are skipped without counting toward maxItems. A push that passes the
     * guard always marks the data dirty, even when the order ends up the same.
     */
    public void pushRecentCravings(List<String> cravings, int maxItems) {
        if (cravings == null || cravings.isEmpty() || maxItems <= 0) {
            return;
        }
        LinkedHashSet<String> next = new LinkedHashSet<>();
        next.addAll(cravings);
        next.addAll(recentCravings);
        recentCravings.clear();

        int i = 0;
        for (String value : next) {
            if (value == null || value.isBlank()) {
                continue;
            }
            recentCravings.add(value);
            i++;
            if (i >= maxItems) {
                break;
            }
        }
        setDirty();
    }

    /**
     * Set.copyOf gives an immutable snapshot for membership checks and does not keep the
     * newest-first order.
     */
    public Set<String> recentCravingSet() {
        return Set.copyOf(recentCravings);
    }
}
