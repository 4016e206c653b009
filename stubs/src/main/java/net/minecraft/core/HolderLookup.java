// Stand-in for Minecraft's HolderLookup: the registry access handed to saving and recipe code.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
