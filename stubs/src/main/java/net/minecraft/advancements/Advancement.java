// Stand-in for Minecraft's Advancement: its parent and display.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display) {
}
