// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Takes mixed element types; the game's list refuses one unlike its first element's type.
 */
public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) {
            copy.add(tag.copy());
        }
        return copy;
    }

    public String getString(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag s ? s.getAsString() : "";
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < size(); i++) {
            out.append(i == 0 ? "" : ",").append(get(i));
        }
        return out.append(']').toString();
    }
}
