/*
 * Carries a catalog of entries, each a code, name and description string, from the server to the
 * client, and keeps the latest list in a static field for client reads. encode uses
 * writeCollection, which writes a VarInt count and then three strings per entry. decode reads the
 * same order into an unmodifiable list.
 */
package com.zalroza.spiceoflifeberry.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FtbQuestCatalogPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * Starts empty and is replaced as a whole each time acceptClient is called.
     */
    private static List<Entry> clientEntries = List.of();
    public static final Type<FtbQuestCatalogPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "ftb_quest_catalog"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FtbQuestCatalogPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> encode(payload, buf),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(FtbQuestCatalogPayload payload, FriendlyByteBuf buf) {
        buf.writeCollection(payload.entries(), (target, entry) -> {
            target.writeUtf(entry.code());
            target.writeUtf(entry.name());
            target.writeUtf(entry.description());
        });
    }

    private static FtbQuestCatalogPayload decode(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments left to right, so the three reads fill code,
            // name and description in the order they were written.
            entries.add(new Entry(buf.readUtf(), buf.readUtf(), buf.readUtf()));
        }
        // List.copyOf makes the stored list unmodifiable.
        return new FtbQuestCatalogPayload(List.copyOf(entries));
    }

    /**
     * Drops the previous catalog entirely rather than merging into it.
     */
    public static void acceptClient(FtbQuestCatalogPayload payload) {
        clientEntries = payload.entries();
    }

    public static List<Entry> clientEntries() {
        return clientEntries;
    }

    public record Entry(String code, String name, String description) {
    }
}
