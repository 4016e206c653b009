// Stand-in for NeoForge's PacketDistributor: in single player a payload sent to the player is encoded with its
// registered codec, decoded again from those bytes, and handed to the client handler registered for its type.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** The client side's player, handed to handlers as IPayloadContext.player(); set by the host. */
    public static Player clientPlayer;
    /** The last payload of each type the client received, for the host to show. */
    public static final java.util.Map<net.minecraft.resources.ResourceLocation, CustomPacketPayload> LAST_RECEIVED = new java.util.LinkedHashMap<>();

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        send(player, payload);
        for (CustomPacketPayload next : more) {
            send(player, next);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(ServerPlayer player, T payload) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.PLAY_TO_CLIENT.get(payload.type().id());
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " was not registered to be sent to the client");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        registration.codec().encode(buf, payload);
        T received = registration.codec().decode(new RegistryFriendlyByteBuf(buf.unwrap().copy(), player.level().registryAccess()));
        LAST_RECEIVED.put(payload.type().id(), received);
        IPayloadContext context = () -> clientPlayer;
        registration.handler().handle(received, context);
    }
}
