// Stand-in for the host (Minecraft client): the open screen, the server connection and the main-thread task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
    /** The GUI size of a 1920 x 1080 window at GUI scale 4. */
    public static final int WIDTH = 480;
    public static final int HEIGHT = 270;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public volatile Screen screen;
    public volatile Player player;
    private volatile ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Posts ScreenEvent.Opening, which may replace the screen; null closes to the game. */
    public void setScreen(Screen screen) {
        if (screen != null) {
            screen = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen)).getNewScreen();
            if (screen != null) screen.init(this, WIDTH, HEIGHT);
        }
        this.screen = screen;
    }

    /** Null when not connected to a server. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Queues a task for the client's main thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called by the client's main loop. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("[Client] Task failed: " + e);
                e.printStackTrace(System.out);
            }
        }
    }
}
