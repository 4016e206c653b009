// Stand-in for Quark's HotbarChangerModule: its client part reads a static keybind Quark sets up later.
package org.violetmoon.quark.content.management.module;

import net.minecraft.client.KeyMapping;

public class HotbarChangerModule {
    public static class Client {
        /** Null until Quark registers its keys. */
        private static KeyMapping changeHotbarKey;
        public static boolean hotbarChangeOpen = false;

        public static void onMouseInput() {
            acceptInput();
        }

        public static void acceptInput() {
            hotbarChangeOpen = changeHotbarKey.isDown();
        }
    }
}
