// Stand-in for Minecraft's AbstractContainerMenu: the slots behind a container screen (none are modelled).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
