// Stand-in for Mojang's InputConstants: key codes, the unbound key, and which keys are held (set by the host).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? UNKNOWN : new Key(Type.KEYSYM, keyCode);
    }

    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** For the host: holds or releases a key, as read by isKeyDown (Shift, Ctrl...). */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            DOWN.add(key);
        } else {
            DOWN.remove(key);
        }
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }

        public Type getType() {
            return type;
        }
    }
}
