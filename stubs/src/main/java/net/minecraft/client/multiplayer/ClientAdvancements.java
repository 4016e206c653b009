// Stand-in for Minecraft's ClientAdvancements: the advancement tree the server sent to the client.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementTree;

public class ClientAdvancements {
    private AdvancementTree tree = new AdvancementTree(List.of());

    public AdvancementTree getTree() {
        return tree;
    }

    /** For the host: the advancements the server sends on join. */
    public void update(Collection<AdvancementHolder> advancements) {
        tree = new AdvancementTree(advancements);
    }
}
