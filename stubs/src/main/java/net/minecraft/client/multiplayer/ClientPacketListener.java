// Stand-in for Minecraft's ClientPacketListener: the client's connection, here only its advancement list.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientAdvancements getAdvancements() {
        return advancements;
    }
}
