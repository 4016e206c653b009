// Stand-in for Quark's LockRotationModule: its client part locks the rotation with a keybind Quark sets up later.
package org.violetmoon.quark.content.tweaks.module;

import net.minecraft.client.KeyMapping;

public class LockRotationModule {
    public static class Client {
        /** Null until Quark registers its keys. */
        private KeyMapping keybind;
        public boolean locked;

        public void onMouseInput() {
            acceptInput();
        }

        public void acceptInput() {
            if (keybind.consumeClick()) {
                locked = !locked;
            }
        }
    }
}
