// Stand-in for Minecraft's Slot: a slot of a container menu.
package net.minecraft.world.inventory;

public class Slot {
}
