// Stand-in for Minecraft's FormattedCharSequence: a line of already resolved text.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
