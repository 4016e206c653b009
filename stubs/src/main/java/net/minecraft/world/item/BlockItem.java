// Stand-in for Minecraft's BlockItem: an item that places a block (no blocks exist in the stand-in).
package net.minecraft.world.item;

public class BlockItem extends Item {
    public BlockItem(Properties properties) {
        super(properties);
    }
}
