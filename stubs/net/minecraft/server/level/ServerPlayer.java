// Stand-in for the host (Minecraft server): a logged-in player as the server sees it.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    public final int permissionLevel;

    public ServerPlayer(String name, int permissionLevel, ServerGamePacketListenerImpl connection) {
        super(name);
        this.permissionLevel = permissionLevel;
        this.connection = connection;
    }

    /** Shown in the chat of this player's client, over its connection. */
    public void sendSystemMessage(Component message) {
        connection.getConnection().sendChat(message);
    }
}
