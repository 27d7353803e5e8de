// Stand-in for the host (Minecraft client): the client's end of its connection to a server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(ServerboundCustomPayloadPacket packet) {
        connection.send(packet.payload());
    }
}
