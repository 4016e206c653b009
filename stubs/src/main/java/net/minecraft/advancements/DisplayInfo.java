// Stand-in for Minecraft's DisplayInfo: how an advancement shows in the advancement screen.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class DisplayInfo {
    private final ItemStack icon;
    private final Component title;
    private final Component description;
    private final AdvancementType type;
    private final float x;
    private final float y;

    /**
     * The position comes in through the constructor here; the game's DisplayInfo takes it later
     * through setLocation.
     */
    public DisplayInfo(ItemStack icon, Component title, Component description, AdvancementType type, float x, float y) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public ItemStack getIcon() {
        return icon;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public AdvancementType getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
