// Stand-in for Minecraft's DataComponentPatch: the data an item stack sets or removes over its item's defaults.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class DataComponentPatch {
    /** An empty Optional marks a removed component. */
    private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public int size() {
        return changes.size();
    }

    public Optional<?> get(DataComponentType<?> type) {
        return changes.get(type);
    }

    /**
     * Changes this patch in place; the game's patches are immutable and are built through a
     * builder.
     */
    public void set(DataComponentType<?> type, Object value) {
        changes.put(type, Optional.of(value));
    }

    public void remove(DataComponentType<?> type) {
        changes.put(type, Optional.empty());
    }

    public DataComponentPatch copy() {
        DataComponentPatch copy = new DataComponentPatch();
        copy.changes.putAll(changes);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && other.changes.equals(changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return changes.entrySet().stream()
                .map(e -> e.getValue().map(v -> e.getKey() + "=>" + v).orElse("!" + e.getKey()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
