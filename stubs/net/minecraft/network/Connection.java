// Stand-in for the host (Minecraft network): one end of a client-server link, in memory or over a socket.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Every payload is encoded with its registered codec into a frame: its type id, then its bytes.
 * The receiving end decodes it and runs the handler on its own main thread. Frames with an id
 * that no payload has (login, chat, typed commands) go to the host's own handler.
 */
public class Connection {
    public interface FrameHandler {
        void handle(String id, FriendlyByteBuf buffer);
    }

    private final boolean clientSide;
    private final Executor mainThread;
    private final Socket socket;
    private final DataOutputStream out;
    private Connection peer;
    /** The player of this end: the local player on a client, the sender on the server. */
    public volatile Player player;
    public volatile FrameHandler hostFrames = (id, buffer) -> {};
    public volatile Runnable onClose = () -> {};

    private Connection(boolean clientSide, Executor mainThread, Socket socket) throws IOException {
        this.clientSide = clientSide;
        this.mainThread = mainThread;
        this.socket = socket;
        this.out = socket == null ? null : new DataOutputStream(socket.getOutputStream());
    }

    /** A client end and a server end inside one process, as in singleplayer. */
    public static Connection[] memoryPair(Executor clientThread, Executor serverThread) {
        try {
            Connection client = new Connection(true, clientThread, null);
            Connection server = new Connection(false, serverThread, null);
            client.peer = server;
            server.peer = client;
            return new Connection[] {client, server};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One end of a loopback socket; a reader thread receives the other end's frames once setup
     * has given the connection its handlers.
     */
    public static Connection overSocket(Socket socket, boolean clientSide, Executor mainThread, Consumer<Connection> setup) throws IOException {
        Connection connection = new Connection(clientSide, mainThread, socket);
        setup.accept(connection);
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    connection.receive(frame);
                }
            } catch (IOException e) {
                mainThread.execute(() -> connection.onClose.run());
            }
        }, clientSide ? "Client connection" : "Server connection");
        reader.setDaemon(true);
        reader.start();
        return connection;
    }

    public boolean isMemoryConnection() {
        return socket == null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        PayloadRegistrar.Registration registration = (clientSide ? PayloadRegistrar.TO_SERVER : PayloadRegistrar.TO_CLIENT).get(id);
        if (registration == null) throw new IllegalStateException("Payload " + id + " is not registered for this direction");
        sendFrame(id.toString(), buffer -> ((StreamCodec) registration.codec()).encode(buffer, payload));
    }

    public synchronized void sendFrame(String id, Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeUtf(id);
        writer.accept(buffer);
        byte[] frame = buffer.toByteArray();
        if (peer != null) {
            peer.receive(frame);
            return;
        }
        try {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** A chat line for the player at the other end, with its colour, bold and italic. */
    public void sendChat(Component message) {
        Style style = message.getStyle();
        sendFrame("host:chat", buffer -> buffer.writeUtf(message.getString())
                .writeInt(style.color() == null ? -1 : style.color().value())
                .writeBoolean(style.bold()).writeBoolean(style.italic()));
    }

    public static Component readChat(FriendlyByteBuf buffer) {
        Component message = Component.literal(buffer.readUtf());
        int color = buffer.readInt();
        Style style = Style.EMPTY.withColor(color < 0 ? null : TextColor.fromRgb(color));
        return message.withStyle(style.withBold(buffer.readBoolean()).withItalic(buffer.readBoolean()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void receive(byte[] frame) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(frame);
        String id = buffer.readUtf();
        Map<ResourceLocation, PayloadRegistrar.Registration<?>> registry = clientSide ? PayloadRegistrar.TO_CLIENT : PayloadRegistrar.TO_SERVER;
        PayloadRegistrar.Registration registration = registry.get(ResourceLocation.parse(id));
        if (registration == null) {
            mainThread.execute(() -> hostFrames.handle(id, buffer));
            return;
        }
        Object payload = registration.codec().decode(buffer);
        mainThread.execute(() -> registration.handler().handle(payload, () -> player));
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
