// Stand-in for the host (Minecraft commands): who runs a command, with what permission, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, int permissionLevel, ServerPlayer player) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    /** A player's source, with its own op level. */
    public static CommandSourceStack of(MinecraftServer server, ServerPlayer player) {
        return new CommandSourceStack(server, player.permissionLevel, player);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Player getEntity() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(Component.literal(message.getString()).withStyle(Style.EMPTY.withColor(ChatFormatting.RED.getColor())));
    }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[Server] " + message.describe());
    }
}
