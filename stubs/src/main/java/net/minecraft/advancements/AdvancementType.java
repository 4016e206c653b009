// Stand-in for Minecraft's AdvancementType (the frame of an advancement).
package net.minecraft.advancements;

public enum AdvancementType {
    TASK,
    GOAL,
    CHALLENGE
}
