/*
 * Carries a list of advancement display entries from the server to the client, and holds the last
 * received list in a static field for client code to read. encode writes a VarInt count, then each
 * entry's six strings, two floats and one int in record order. decode reads them back in exactly
 * that order, so the two must change together. Decoded lists are unmodifiable.
 */
package com.zalroza.spiceoflifeberry.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AdvancementCatalogPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * Starts empty until the first payload arrives. It is then replaced as a whole by
     * acceptClient.
     */
    private static List<Entry> clientEntries = List.of();
    public static final Type<AdvancementCatalogPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "advancement_catalog"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancementCatalogPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> encode(payload, buf),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(AdvancementCatalogPayload payload, FriendlyByteBuf buf) {
        // writeCollection writes the VarInt size prefix that decode reads back with readVarInt
        // before the loop.
        buf.writeCollection(payload.entries(), (target, entry) -> {
            // Strings use the buffer's default maximum length in both directions.
            target.writeUtf(entry.id());
            target.writeUtf(entry.name());
            target.writeUtf(entry.description());
            target.writeUtf(entry.iconId());
            target.writeUtf(entry.parentId());
            target.writeUtf(entry.rootId());
            target.writeFloat(entry.x());
            target.writeFloat(entry.y());
            target.writeInt(entry.frameColor());
        });
    }

    private static AdvancementCatalogPayload decode(FriendlyByteBuf buf) {
        // The count comes straight from the wire and sets the list's initial capacity.
        int size = buf.readVarInt();
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new Entry(
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readInt()
            ));
        }
        // List.copyOf returns an unmodifiable list, so the stored catalog cannot be altered by its
        // readers.
        return new AdvancementCatalogPayload(List.copyOf(entries));
    }

    /**
     * Replaces the whole catalog with no merging, so entries absent from the newest payload
     * disappear.
     */
    public static void acceptClient(AdvancementCatalogPayload payload) {
        clientEntries = payload.entries();
    }

    public static List<Entry> clientEntries() {
        return clientEntries;
    }

    public record Entry(String id, String name, String description, String iconId, String parentId, String rootId,
                        float x, float y, int frameColor) {
    }
}
