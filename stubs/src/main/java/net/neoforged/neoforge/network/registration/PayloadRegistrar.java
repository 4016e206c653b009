// Stand-in for NeoForge's PayloadRegistrar: collects each payload type's codec and client handler under a protocol version.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Payload types registered to be sent to clients, by id; read by PacketDistributor. */
    public static final Map<ResourceLocation, Registration<?>> PLAY_TO_CLIENT = new HashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (PLAY_TO_CLIENT.putIfAbsent(type.id(), new Registration<>(version, codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    public record Registration<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }
}
