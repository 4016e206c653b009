// Stand-in for brigadier's StringReader: reads a command line word by word.
package com.mojang.brigadier;

public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(string.charAt(cursor))) {
            cursor++;
        }
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        // Stops only at a space; brigadier's unquoted read also stops at any character other than
        // letters, digits, _, -, . and +.
        while (canRead() && string.charAt(cursor) != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }
}
