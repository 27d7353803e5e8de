// Stand-in for the host (Minecraft server): the server's end of one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public class ServerGamePacketListenerImpl {
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(ClientboundCustomPayloadPacket packet) {
        connection.send(packet.payload());
    }
}
