// Stand-in for Minecraft's DataComponentType: a typed key for an item stack's data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
