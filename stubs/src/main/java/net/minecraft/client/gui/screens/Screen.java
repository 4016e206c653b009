// Stand-in for Minecraft's Screen: widgets built by init(), input passed to them, focus, Escape to close.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sets the size and rebuilds the widgets, as when the screen opens or the window resizes. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
        children.remove(listener);
        if (focused == listener) {
            focused = null;
        }
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    /** Moves focus: the old listener loses it, the new one gets it. */
    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : new ArrayList<>(renderables)) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Empty here, whereas Minecraft's Screen draws a backdrop by default.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void tick() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** The first widget under the mouse that takes the click gets the focus. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children())) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) {
                return focused.mouseReleased(mouseX, mouseY, button);
            }
        }
        // Each child under the mouse is tried in turn, whereas Minecraft's Screen offers the
        // release only to the first child under the mouse.
        for (GuiEventListener child : new ArrayList<>(children())) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseReleased(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Minecraft's Screen likewise sends the scroll only to the first child under the mouse,
        // not to each in turn.
        for (GuiEventListener child : new ArrayList<>(children())) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    /** Escape closes the screen when allowed; other keys go to the focused widget. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Unhandled Tab and arrow keys do not move focus here, as they do in Minecraft's Screen.
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public static boolean hasShiftDown() {
        return isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean hasControlDown() {
        return isDown(GLFW.GLFW_KEY_LEFT_CONTROL) || isDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    private static boolean isDown(int key) {
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), key);
    }
}
