// Stand-in for Minecraft's GuiGraphics: draws nothing, but keeps text, items, textures and tooltips drawn, for the host.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** "text x,y string", "item x,y id xcount", "blit x,y texture", "tooltip x,y lines", in drawing order. */
    public final List<String> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    private String at(int x, int y) {
        return pose.screenX(x) + "," + pose.screenY(y);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // Null text records nothing and returns x, where the game returns 0.
        if (text != null) {
            drawn.add("text " + at(x, y) + " " + text);
        }
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            drawn.add("item " + at(x, y) + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
        }
    }

    /**
     * Only position and texture are recorded; the UV and size arguments are ignored, where the
     * game uses them to choose and scale the region drawn.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add("blit " + at(x, y) + " " + texture);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        drawn.add("tooltip " + x + "," + y + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderComponentTooltip(font, List.of(text), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        List<String> texts = new ArrayList<>();
        lines.forEach(line -> texts.add(line.getString()));
        drawn.add("tooltip " + x + "," + y + " " + String.join(" | ", texts));
    }

    /**
     * Empty here: fills, lines, scissor and flush neither draw nor leave an entry in drawn, unlike
     * the game, which draws or clips.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void hLine(int x1, int x2, int y, int color) {
    }

    public void vLine(int x, int y1, int y2, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void flush() {
    }
}
