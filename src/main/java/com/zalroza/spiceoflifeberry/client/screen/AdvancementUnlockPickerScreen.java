/*
 * Builds the advancement entries that the unlock-rule picker lists. When the client-side list from
 * AdvancementCatalogPayload.clientEntries() has anything in it, that list is converted and nothing
 * else is read. Otherwise the advancement tree of the current connection is walked, and nodes
 * without display info are skipped. Both paths return an unmodifiable list sorted by name,
 * ignoring case, with ties broken by id.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.net.AdvancementCatalogPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class AdvancementUnlockPickerScreen {
    private AdvancementUnlockPickerScreen() {
    }

    /**
     * Returns an empty list only when the catalog is empty and there is no connection to read a
     * tree from.
     */
    static List<UnlockRulePickerScreen.Entry> entries() {
        if (!AdvancementCatalogPayload.clientEntries().isEmpty()) {
            // A blank parentId becomes null, so catalog roots carry the same null parent that tree
            // roots get further down.
            return AdvancementCatalogPayload.clientEntries().stream()
                    .map(entry -> new UnlockRulePickerScreen.Entry(
                            entry.id(),
                            entry.name(),
                            entry.description(),
                            icon(entry.iconId()),
                            entry.frameColor(),
                            entry.parentId().isBlank() ? null : entry.parentId(),
                            entry.rootId(),
                            entry.x(),
                            entry.y()
                    ))
                    .sorted(Comparator.comparing(UnlockRulePickerScreen.Entry::name, String.CASE_INSENSITIVE_ORDER)
                            .thenComparing(UnlockRulePickerScreen.Entry::id))
                    .toList();
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With no connection there is no advancement tree to walk.
        if (minecraft.getConnection() == null) {
            return List.of();
        }
        List<UnlockRulePickerScreen.Entry> entries = new ArrayList<>();
        for (AdvancementNode node : minecraft.getConnection().getAdvancements().getTree().nodes()) {
            AdvancementHolder holder = node.holder();
            DisplayInfo display = holder.value().display().orElse(null);
            // Advancements with no display info are left out, so every entry built below has a
            // title, description, icon and position.
            if (display == null) {
                continue;
            }
            String name = display == null ? holder.id().toString() : display.getTitle().getString();
            String description = display == null ? "" : display.getDescription().getString();
            // Each display type maps to a fixed ARGB frame colour, and the switch covers every
            // case that the code handles.
            int frameColor = display == null ? 0xFF8A8A8A : switch (display.getType()) {
                case TASK -> 0xFF8A8A8A;
                case GOAL -> 0xFF55AA55;
                case CHALLENGE -> 0xFFAA55AA;
            };
            // Climbs parent links to the top node, so every entry records the id of the tree it
            // belongs to.
            AdvancementNode root = node;
            while (root.parent() != null) {
                root = root.parent();
            }
            entries.add(new UnlockRulePickerScreen.Entry(
                    holder.id().toString(),
                    name,
                    description,
                    display == null ? ItemStack.EMPTY : display.getIcon(),
                    frameColor,
                    node.parent() == null ? null : node.parent().holder().id().toString(),
                    root.holder().id().toString(),
                    display == null ? 0.0F : display.getX(),
                    display == null ? 0.0F : display.getY()
            ));
        }
        entries.sort(Comparator.comparing(UnlockRulePickerScreen.Entry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(UnlockRulePickerScreen.Entry::id));
        // An unmodifiable copy is returned, so callers cannot alter the sorted result.
        return List.copyOf(entries);
    }

    /**
     * A malformed icon id, for which tryParse gives null, yields an empty stack instead of a
     * registry lookup.
     */
    private static ItemStack icon(String iconId) {
        ResourceLocation id = ResourceLocation.tryParse(iconId);
        return id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.get(id).getDefaultInstance();
    }
}
