// Stand-in for Quark's AutoWalkKeybindModule: its client part toggles auto-walk with a keybind Quark sets up later.
package org.violetmoon.quark.content.client.module;

import net.minecraft.client.KeyMapping;

public class AutoWalkKeybindModule {
    public static class Client {
        /** Null until Quark registers its keys. */
        private KeyMapping keybind;
        public boolean autorunning;

        public void onMouseInput() {
            acceptInput();
        }

        public void acceptInput() {
            if (keybind.consumeClick()) {
                autorunning = !autorunning;
            }
        }
    }
}
