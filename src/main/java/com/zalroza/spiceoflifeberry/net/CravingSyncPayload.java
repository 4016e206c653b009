/*
 * Syncs a player's craving state: up to eight entries (foods plus at most one category marker), up
 * to 32 completed ids, and the streak and rest-day counters. encode trims the lists and clamps the
 * counters. decode applies the same caps and clamps again, so values read back stay within those
 * bounds. Every string is limited to 512 characters on both sides, and null strings are sent as
 * empty.
 */
package com.zalroza.spiceoflifeberry.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CravingSyncPayload(
        List<Entry> entries,
        List<String> completed,
        int streak,
        int streakRequired,
        int restDaysRemaining,
        int restDaysTotal
) implements CustomPacketPayload {
    public static final Type<CravingSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "craving_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CravingSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> encode(payload, buf),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(CravingSyncPayload payload, FriendlyByteBuf buf) {
        // The trimming happens before the count is written, so the count matches the number of
        // entries that follow.
        List<Entry> encoded = cappedEntries(payload.entries());

        buf.writeVarInt(encoded.size());
        for (Entry entry : encoded) {
            // writeUtf with a 512 limit throws on a longer string, and decode reads with the same
            // limit.
            buf.writeUtf(safe(entry.id()), 512);
            buf.writeUtf(safe(entry.iconItemId()), 512);
            buf.writeUtf(safe(entry.label()), 512);
            buf.writeUtf(safe(entry.description()), 512);
            buf.writeBoolean(entry.category());
        }
        writeStringList(buf, payload.completed());
        // Negative counters are sent as 0, and streakRequired is sent as at least 1; for example,
        // 0 goes out as 1.
        buf.writeVarInt(Math.max(0, payload.streak()));
        buf.writeVarInt(Math.max(1, payload.streakRequired()));
        buf.writeVarInt(Math.max(0, payload.restDaysRemaining()));
        buf.writeVarInt(Math.max(0, payload.restDaysTotal()));
    }

    public static CravingSyncPayload decode(FriendlyByteBuf buf) {
        // The count is clamped to 0..8, the same ceiling cappedEntries enforces on the sending
        // side.
        int size = Math.max(0, Math.min(8, buf.readVarInt()));
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new Entry(
                    buf.readUtf(512),
                    buf.readUtf(512),
                    buf.readUtf(512),
                    buf.readUtf(512),
                    buf.readBoolean()
            ));
        }
        List<String> completed = readStringList(buf);
        int streak = Math.max(0, buf.readVarInt());
        // The floor of 1 is applied again here, so a decoded streakRequired is never below 1.
        int streakRequired = Math.max(1, buf.readVarInt());
        int restDaysRemaining = Math.max(0, buf.readVarInt());
        int restDaysTotal = Math.max(0, buf.readVarInt());
        return new CravingSyncPayload(entries, completed, streak, streakRequired, restDaysRemaining, restDaysTotal);
    }

    /**
     * Lists of eight or fewer are returned unchanged, order included. A longer list keeps the
     * first seven non-category entries and appends the category entry, or keeps the first eight if
     * there is no category. For example, ten foods and one category become seven foods followed by
     * the category.
     */
    private static List<Entry> cappedEntries(List<Entry> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        if (input.size() <= 8) {
            return input;
        }
        List<Entry> nonCategory = new ArrayList<>();
        Entry category = null;
        for (Entry entry : input) {
            if (entry.category()) {
                // When several entries are flagged as a category, each one overwrites the last, so
                // only the final one survives.
                category = entry;
                continue;
            }
            nonCategory.add(entry);
        }
        List<Entry> out = new ArrayList<>(8);
        int foodLimit = category == null ? 8 : 7;
        for (int i = 0; i < nonCategory.size() && out.size() < foodLimit; i++) {
            out.add(nonCategory.get(i));
        }
        if (category != null && out.size() < 8) {
            out.add(category);
        }
        return out;
    }

    private static void writeStringList(FriendlyByteBuf buf, List<String> values) {
        List<String> safeValues = values == null ? List.of() : values;
        // Only the first 32 values are sent; the rest are dropped without error.
        int count = Math.min(32, safeValues.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeUtf(safe(safeValues.get(i)), 512);
        }
    }

    private static List<String> readStringList(FriendlyByteBuf buf) {
        // The same 0..32 clamp as writeStringList.
        int size = Math.max(0, Math.min(32, buf.readVarInt()));
        List<String> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            out.add(buf.readUtf(512));
        }
        return out;
    }

    /**
     * Turns null into an empty string so writeUtf always has a value to write.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * The category flag marks the one entry cappedEntries keeps apart from the food entries.
     */
    public record Entry(String id, String iconItemId, String label, String description, boolean category) {
    }
}
