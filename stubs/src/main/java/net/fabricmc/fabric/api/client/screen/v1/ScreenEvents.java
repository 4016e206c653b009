// Stand-in for Fabric API's ScreenEvents: remove(screen) looks up the remove event that the screen itself carries.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    /** The titles of the screens whose remove event was looked up. */
    public static final List<String> LOOKED_UP = new ArrayList<>();

    private ScreenEvents() {
    }

    public static void remove(Screen screen) {
        LOOKED_UP.add(screen.getTitle().getString());
    }
}
