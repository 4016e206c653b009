// Stand-in for Minecraft's AdvancementNode: an advancement in the client's tree.
package net.minecraft.advancements;

public record AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
}
