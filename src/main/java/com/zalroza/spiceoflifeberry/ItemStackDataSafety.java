package com.zalroza.spiceoflifeberry;

import java.util.Locale;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Small helpers for foods whose identity depends on item stack data.
 *
 * <p>{@code minecraft:suspicious_stew} shares one item id across all variants, so it is treated as
 * data-sensitive and never used as an exact craving id. Stacks with a non-empty
 * {@code DataComponentPatch} are treated as carrying custom data.</p>
 */
public final class ItemStackDataSafety {
    private ItemStackDataSafety() {}

    public static ItemStack copyWithCount(ItemStack source, int count) {
        // Returns EMPTY for null, empty or non-positive counts. Otherwise it works on a copy and
        // never resizes the source stack.
        if (source == null || source.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack copy = source.copy();
        copy.setCount(count);
        return copy;
    }

    public static boolean isSuspiciousStew(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Matches on the registry id text, so every stew variant is caught regardless of its
        // contents.
        return id != null && "minecraft:suspicious_stew".equals(id.toString());
    }

    public static boolean hasCustomData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String marker = componentMarker(stack);
        return !isEmptyComponentMarker(marker);
    }

    private static boolean isEmptyComponentMarker(String marker) {
        if (marker == null) return true;
        String m = marker.trim().toLowerCase(Locale.ROOT);
        // These are string forms taken to mean an empty patch. The input is lowercased and trimmed
        // here, so the check ignores case.
        if (m.isBlank() || m.equals("{}") || m.equals("[]") || m.equals("empty")) return true;
        if (m.equals("datacomponentpatch{}") || m.equals("datacomponentpatch[]")) return true;
        // Only treat patches that are explicitly empty as no-data.
        if (m.contains("added={}") && m.contains("removed=[]")) return true;
        // Same check for a string form that uses set= in place of added=.
        if (m.contains("removed=[]") && m.contains("set={}")) return true;
        return false;
    }

    public static boolean isDataSensitiveFood(ItemStack stack) {
        return isSuspiciousStew(stack) || hasCustomData(stack);
    }

    /**
     * Text-id counterpart of isSuspiciousStew, for callers that hold only an id string.
     */
    public static boolean shouldAvoidAsExactCravingId(String idText) {
        return "minecraft:suspicious_stew".equals(idText);
    }

    public static String componentMarker(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        DataComponentPatch patch = stack.getComponentsPatch();
        // A missing or empty patch gives "", which isEmptyComponentMarker treats as no custom
        // data.
        if (patch == null || patch.isEmpty()) return "";
        // Lowercased so the empty-patch matching ignores case.
        return patch.toString().toLowerCase(Locale.ROOT).trim();
    }
}
