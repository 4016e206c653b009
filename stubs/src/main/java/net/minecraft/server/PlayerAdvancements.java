// Stand-in for Minecraft's PlayerAdvancements: one player's progress.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAdvancements {
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress());
    }

    /**
     * The stub grants the whole advancement at once, unlike Minecraft, whose award takes one
     * criterion name.
     */
    public boolean award(AdvancementHolder advancement) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean was = p.isDone();
        p.grant();
        return !was;
    }

    public Iterable<ResourceLocation> doneIds() {
        return progress.entrySet().stream().filter(e -> e.getValue().isDone()).map(Map.Entry::getKey).toList();
    }
}
