// Example host, a stand-in for the game: starts the mod as NeoForge would, as a client or as a dedicated server.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import puns.Puns;

/**
 * Client mode reads input lines (join, join HOST:PORT [NAME [OPLEVEL]], leave, /command,
 * tab /command, click X Y, drag X1 Y1 X2 Y2 MS, key CODE, wait MS, screen) while frames and 20
 * ticks a second pass in real time. Server mode PORT listens on 127.0.0.1 and reads console commands.
 */
public class ExampleHost {
    private static final long FRAME_MS = 16;
    private static final long TICK_MS = 50;
    private static final String END = "\u0000end";

    public final Minecraft mc = Minecraft.getInstance();
    /** The integrated server while in singleplayer. */
    public MinecraftServer server;
    private ServerPlayer localServerPlayer;
    private GuiGraphics lastFrame;
    private Screen lastFrameScreen;
    private int mouseX;
    private int mouseY;
    private long lastTick = System.currentTimeMillis();
    private long lastFrameTime;

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", System.getProperty("org.slf4j.simpleLogger.logFile", "System.out"));
        System.setProperty("org.slf4j.simpleLogger.log.puns", System.getProperty("org.slf4j.simpleLogger.log.puns", "debug"));
        if (args.length >= 2 && args[0].equals("server")) {
            runServer(Integer.parseInt(args[1]));
            return;
        }
        ExampleHost host = new ExampleHost();
        boot(Dist.CLIENT);
        host.mc.setScreen(new TitleScreen());
        BlockingQueue<String> input = readLines();
        while (true) {
            String line = input.poll(FRAME_MS, TimeUnit.MILLISECONDS);
            if (END.equals(line)) break;
            if (line != null) host.handle(line);
            else host.step();
        }
        System.exit(0);
    }

    private static BlockingQueue<String> readLines() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // input closed
            }
            lines.add(END);
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /**
     * Boots the mod as NeoForge does: its config and constructor, payloads, then on a client the key
     * mappings with the options applied to them, and client setup.
     */
    public static IEventBus boot(Dist dist) {
        FMLEnvironment.dist = dist;
        IEventBus modBus = BusBuilder.builder().build();
        new Puns(new ModContainer(Puns.MOD_ID), modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            List<KeyMapping> keyMappings = new ArrayList<>();
            modBus.post(new RegisterKeyMappingsEvent(keyMappings));
            loadKeyOptions(keyMappings);
            modBus.post(new FMLClientSetupEvent());
        }
        return modBus;
    }

    /** Binds each registered mapping named in the game directory's options.txt (key_NAME:GLFW key code lines). */
    private static void loadKeyOptions(List<KeyMapping> keyMappings) {
        Path options = FMLPaths.GAMEDIR.get().resolve("options.txt");
        if (!Files.exists(options)) return;
        try {
            for (String line : Files.readAllLines(options)) {
                for (KeyMapping mapping : keyMappings) {
                    String prefix = "key_" + mapping.getName() + ":";
                    if (line.startsWith(prefix)) mapping.setKey(new InputConstants.Key(InputConstants.Type.KEYSYM, Integer.parseInt(line.substring(prefix.length()).trim())));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A server as it starts: commands registered, then ServerStartingEvent. */
    public static MinecraftServer startServer() {
        MinecraftServer server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        return server;
    }

    public void handle(String line) {
        System.out.println("> " + line);
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    if (words.length == 1) joinSingleplayer();
                    else join(words[1], words.length > 2 ? words[2] : "Player", words.length > 3 ? Integer.parseInt(words[3]) : 0);
                }
                case "leave" -> leave();
                case "tab" -> tab(line.stripLeading().substring(3).stripLeading().replaceFirst("^/", ""));
                case "click" -> {
                    MouseButtonEvent event = moveMouse(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    if (mc.screen != null && mc.screen.mouseClicked(event, false) && mc.screen != null) mc.screen.mouseReleased(event);
                }
                case "drag" -> drag(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), Long.parseLong(words[5]));
                case "key" -> {
                    if (mc.screen != null) mc.screen.keyPressed(new KeyEvent(Integer.parseInt(words[1]), 0, 0));
                }
                case "wait" -> runFor(Long.parseLong(words[1]));
                case "screen" -> printScreen();
                default -> {
                    if (line.trim().startsWith("/")) command(line.trim().substring(1));
                    else if (!line.isBlank() && !line.trim().startsWith("#")) System.out.println("Unknown input: " + line);
                }
            }
        } catch (Exception e) {
            System.out.println("Input failed: " + e);
        }
        step();
    }

    /** Runs queued tasks, a tick when one is due and a frame when one is due. */
    public void step() {
        mc.runTasks();
        if (server != null) server.runTasks();
        mc.runTasks();
        long now = System.currentTimeMillis();
        if (now - lastTick >= TICK_MS) {
            lastTick = now;
            if (mc.screen != null) mc.screen.tick();
        }
        if (now - lastFrameTime >= FRAME_MS && mc.screen != null) {
            lastFrameTime = now;
            GuiGraphics graphics = new GuiGraphics();
            Screen screen = mc.screen;
            screen.render(graphics, mouseX, mouseY, Math.min(1f, (now - lastTick) / (float) TICK_MS));
            lastFrame = graphics;
            lastFrameScreen = screen;
        }
    }

    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
    }

    private MouseButtonEvent moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
        return new MouseButtonEvent(x, y, 0);
    }

    /** Press, move in a straight line over the given time, release right after the last move. */
    private void drag(int x1, int y1, int x2, int y2, long millis) throws InterruptedException {
        if (mc.screen == null) return;
        mc.screen.mouseClicked(moveMouse(x1, y1), false);
        long start = System.currentTimeMillis();
        double x = x1;
        double y = y1;
        for (double t = 0; t < 1 && mc.screen != null; ) {
            runFor(FRAME_MS);
            long elapsed = System.currentTimeMillis() - start;
            t = elapsed + FRAME_MS / 2 >= millis ? 1 : elapsed / (double) millis;
            double lastX = x;
            double lastY = y;
            x = x1 + (x2 - x1) * t;
            y = y1 + (y2 - y1) * t;
            moveMouse((int) Math.round(x), (int) Math.round(y));
            if (mc.screen != null) mc.screen.mouseDragged(new MouseButtonEvent(x, y, 0), x - lastX, y - lastY);
        }
        if (mc.screen != null) mc.screen.mouseReleased(moveMouse(x2, y2));
    }

    private void printScreen() {
        if (mc.screen == null) {
            System.out.println("Screen: none (in game)");
            return;
        }
        System.out.println("Screen: " + mc.screen.getClass().getSimpleName());
        if (lastFrameScreen != mc.screen) {
            lastFrameTime = 0;
            step();
        }
        if (lastFrame != null) lastFrame.drawn.forEach(d -> System.out.println("  " + d));
    }

    private void joinSingleplayer() {
        server = startServer();
        Connection[] ends = Connection.memoryPair(mc, server);
        localServerPlayer = new ServerPlayer("Player", 4, new ServerGamePacketListenerImpl(ends[1]));
        ends[1].player = localServerPlayer;
        server.getPlayerList().getPlayers().add(localServerPlayer);
        connectClient(ends[0], "Player");
        ServerPlayer player = localServerPlayer;
        server.execute(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)));
        System.out.println("Joined singleplayer as Player");
    }

    private void join(String address, String name, int opLevel) throws Exception {
        String[] hostPort = address.split(":");
        Connection connection = Connection.overSocket(new Socket(hostPort[0], Integer.parseInt(hostPort[1])), true, mc,
                opened -> opened.onClose = () -> {
                    if (mc.getConnection() != null && mc.getConnection().getConnection() == opened) {
                        System.out.println("Disconnected from the server");
                        leave();
                    }
                });
        connection.sendFrame("host:login", buffer -> buffer.writeUtf(name).writeInt(opLevel));
        connectClient(connection, name);
        System.out.println("Joined " + address + " as " + name);
    }

    private void connectClient(Connection connection, String name) {
        mc.player = new Player(name);
        connection.player = mc.player;
        connection.hostFrames = this::clientFrame;
        mc.setConnection(new ClientPacketListener(connection));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        mc.setScreen(null);
    }

    private void clientFrame(String id, FriendlyByteBuf buffer) {
        if (id.equals("host:chat") && mc.player != null) mc.player.displayClientMessage(Connection.readChat(buffer), false);
        else if (id.equals("host:suggestions")) System.out.println("Suggestions: " + buffer.readUtf());
    }

    private void leave() {
        if (mc.getConnection() == null) {
            System.out.println("Not connected");
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Connection connection = mc.getConnection().getConnection();
        mc.setConnection(null);
        mc.player = null;
        if (connection.isMemoryConnection()) {
            server.getPlayerList().getPlayers().clear();
            server = null;
            localServerPlayer = null;
        } else connection.close();
        mc.setScreen(new TitleScreen());
        System.out.println("Left the world");
    }

    /** A command typed in chat, run on the server as this player. */
    private void command(String command) {
        if (mc.getConnection() == null) System.out.println("Not in a world: join first");
        else if (server != null) server.execute(() -> Commands.performCommand(server.getDispatcher(), CommandSourceStack.of(server, localServerPlayer), command));
        else mc.getConnection().getConnection().sendFrame("host:command", buffer -> buffer.writeUtf(command));
    }

    private void tab(String partial) {
        if (mc.getConnection() == null) System.out.println("Not in a world: join first");
        else if (server != null) System.out.println("Suggestions: " + suggestions(server, partial, CommandSourceStack.of(server, localServerPlayer)));
        else mc.getConnection().getConnection().sendFrame("host:tab", buffer -> buffer.writeUtf(partial));
    }

    /** The completions the server's dispatcher offers for the last word typed, as one line. */
    private static String suggestions(MinecraftServer server, String partial, CommandSourceStack source) {
        return String.join(", ", server.getDispatcher().getCompletionSuggestions(partial, source));
    }

    /** Dedicated server: players join over loopback; console commands come from standard input. */
    public static void runServer(int port) throws Exception {
        boot(Dist.DEDICATED_SERVER);
        MinecraftServer server = startServer();
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Connection.overSocket(listener.accept(), false, server,
                            connection -> connection.hostFrames = (id, buffer) -> serverFrame(server, connection, id, buffer));
                } catch (Exception e) {
                    return;
                }
            }
        }, "Acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Server listening on 127.0.0.1:" + port);
        BlockingQueue<String> input = readLines();
        CommandSourceStack console = server.createCommandSourceStack();
        while (true) {
            server.runTasks();
            String line = input.poll(5, TimeUnit.MILLISECONDS);
            if (line == null || line.equals(END) || line.isBlank()) continue;
            String command = line.stripLeading().replaceFirst("^/", "");
            if (command.trim().equals("stop")) System.exit(0);
            if (command.startsWith("tab ")) System.out.println("Suggestions: " + suggestions(server, command.substring(4).stripLeading().replaceFirst("^/", ""), console));
            else Commands.performCommand(server.getDispatcher(), console, command);
        }
    }

    private static void serverFrame(MinecraftServer server, Connection connection, String id, FriendlyByteBuf buffer) {
        switch (id) {
            case "host:login" -> {
                ServerPlayer player = new ServerPlayer(buffer.readUtf(), buffer.readInt(), new ServerGamePacketListenerImpl(connection));
                connection.player = player;
                connection.onClose = () -> {
                    server.getPlayerList().getPlayers().remove(player);
                    System.out.println(player.getName().getString() + " left the game");
                };
                server.getPlayerList().getPlayers().add(player);
                System.out.println(player.getName().getString() + " joined the game");
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }
            case "host:command" -> Commands.performCommand(server.getDispatcher(), CommandSourceStack.of(server, (ServerPlayer) connection.player), buffer.readUtf());
            case "host:tab" -> {
                String list = suggestions(server, buffer.readUtf(), CommandSourceStack.of(server, (ServerPlayer) connection.player));
                connection.sendFrame("host:suggestions", out -> out.writeUtf(list));
            }
            default -> System.out.println("[Server] Unknown frame " + id);
        }
    }
}
