// Stand-in for Minecraft's AdvancementTree: the advancement nodes linked to their parents.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parent id missing from the given advancements makes that node a root here, while the game's
 * tree leaves such an advancement out.
 */
public final class AdvancementTree {
    private final Map<net.minecraft.resources.ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();

    public AdvancementTree(Collection<AdvancementHolder> advancements) {
        Map<net.minecraft.resources.ResourceLocation, AdvancementHolder> byId = new LinkedHashMap<>();
        advancements.forEach(a -> byId.put(a.id(), a));
        advancements.forEach(a -> node(a, byId));
    }

    private AdvancementNode node(AdvancementHolder holder, Map<net.minecraft.resources.ResourceLocation, AdvancementHolder> byId) {
        AdvancementNode existing = nodes.get(holder.id());
        if (existing != null) {
            return existing;
        }
        AdvancementHolder parent = holder.value().parent().map(byId::get).orElse(null);
        AdvancementNode node = new AdvancementNode(holder, parent == null ? null : node(parent, byId));
        nodes.put(holder.id(), node);
        return node;
    }

    public Collection<AdvancementNode> nodes() {
        return nodes.values();
    }
}
