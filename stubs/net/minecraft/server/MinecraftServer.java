// Stand-in for the host (Minecraft server): its player list, command tree and main-thread task queue.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer implements Executor {
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Queues a task for the server's main thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called by the server's main loop. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("[Server] Task failed: " + e);
            }
        }
    }

    /** The console's source: level 4, no entity. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", 4, null);
    }
}
