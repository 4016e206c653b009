// Stand-in for Mojang's Window: only the GUI-scaled size.
package com.mojang.blaze3d.platform;

public final class Window {
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public long getWindow() {
        return 0L;
    }

    /** For the host: changes the GUI-scaled size. */
    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
