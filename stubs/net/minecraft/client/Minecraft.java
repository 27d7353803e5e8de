// Stand-in for the host (Minecraft client): the open screen, the server connection and the main-thread task queue.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft extends BlockableEventLoop {
    /** The GUI size of a 1920 x 1080 window at GUI scale 4. */
    public static final int WIDTH = 480;
    public static final int HEIGHT = 270;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public volatile Screen screen;
    public volatile Player player;
    private volatile ClientPacketListener connection;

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
}
