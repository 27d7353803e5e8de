// Stand-in for the host (Minecraft server): its player list, command tree and main-thread task queue.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop {
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** The console's source: level 4, no entity. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, null);
    }
}
