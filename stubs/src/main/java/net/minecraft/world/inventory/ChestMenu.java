// Stand-in for Minecraft's ChestMenu: a chest's menu (no slots are modelled).
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
}
