// Stand-in for Minecraft's ServerAdvancementManager: a few vanilla advancements by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * The stub holds a fixed set built in code, unlike Minecraft, which loads advancements from
     * data packs on reload.
     */
    public ServerAdvancementManager() {
        add("story/root", null, Items.STONE, AdvancementType.TASK, 0, 0);
        add("story/mine_stone", "story/root", Items.STONE, AdvancementType.TASK, 1, 0);
        add("husbandry/root", null, Items.WHEAT, AdvancementType.TASK, 0, 0);
        add("husbandry/balanced_diet", "husbandry/root", Items.APPLE, AdvancementType.CHALLENGE, 2, 1);
        add("nether/root", null, Items.REDSTONE, AdvancementType.TASK, 0, 0);
        add("end/root", null, Items.STONE, AdvancementType.TASK, 0, 0);
        add("end/kill_dragon", "end/root", Items.STONE, AdvancementType.GOAL, 1, 0);
        // A recipe advancement: no display, never offered in pickers.
        advancements.put(ResourceLocation.withDefaultNamespace("recipes/food/bread"), new AdvancementHolder(
                ResourceLocation.withDefaultNamespace("recipes/food/bread"), new Advancement(Optional.empty(), Optional.empty())));
    }

    private void add(String path, String parent, net.minecraft.world.item.Item icon, AdvancementType type, float x, float y) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        String key = "advancements." + path.replace('/', '.');
        DisplayInfo display = new DisplayInfo(new ItemStack(icon), Component.translatable(key + ".title"),
                Component.translatable(key + ".description"), type, x, y);
        advancements.put(id, new AdvancementHolder(id, new Advancement(
                Optional.ofNullable(parent).map(ResourceLocation::withDefaultNamespace), Optional.of(display))));
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
