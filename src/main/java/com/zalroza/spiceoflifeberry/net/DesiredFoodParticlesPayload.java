/*
 * Tells the client about a desired-food event: a style hint of at most 64 characters and three
 * outcome flags. encode and decode handle the fields in record order. A null hint is sent as an
 * empty string, so a decoded hint is never null.
 */
package com.zalroza.spiceoflifeberry.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DesiredFoodParticlesPayload(
        String styleHint,
        boolean quotaCompleted,
        boolean streakBonus,
        boolean categoryCompletion
) implements CustomPacketPayload {
    public static final Type<DesiredFoodParticlesPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "desired_food_particles"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DesiredFoodParticlesPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> encode(payload, buf),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(DesiredFoodParticlesPayload payload, FriendlyByteBuf buf) {
        // writeUtf with a limit of 64 throws on a longer hint. readUtf(64) on the decode side uses
        // the same limit.
        buf.writeUtf(payload.styleHint() == null ? "" : payload.styleHint(), 64);
        buf.writeBoolean(payload.quotaCompleted());
        buf.writeBoolean(payload.streakBonus());
        buf.writeBoolean(payload.categoryCompletion());
    }

    public static DesiredFoodParticlesPayload decode(FriendlyByteBuf buf) {
        return new DesiredFoodParticlesPayload(
                buf.readUtf(64),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }
}
