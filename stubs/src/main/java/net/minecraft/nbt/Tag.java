// Stand-in for Minecraft's NBT tag: the members the mod calls, over plain Java values.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_BYTE = 1;

    byte getId();

    Tag copy();

    default String getAsString() {
        return toString();
    }
}
