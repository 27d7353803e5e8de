/*
 * Runs a dedicated server in a separate JVM through the example host, on a free port and in a
 * fresh directory beside the client's game directory, seeded with online stats off, one
 * server-only custom pun and stored stats for pun 12. Before each test this JVM joins as Tester at
 * op level 4, and after each it leaves and resets. A daemon thread gathers the server's output
 * into SERVER_OUTPUT, and commands reach the server console through its standard input. Everything
 * crosses a real socket, so tests wait with Game.await, which keeps the client host running frames
 * and ticks meanwhile.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import puns.client.PunIntroScreen;
import puns.client.PunVoteScreen;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.data.ReactionType;
import puns.network.LocalPunStats;
import puns.network.NetworkedPunStats;

/** A dedicated server in its own process, as in the game; this test run is the client. */
class DedicatedServerTest {
    /**
     * Being a sibling of the client's game directory keeps it out of reach of Game.reset.
     */
    private static final Path SERVER_DIR = Game.dir().resolveSibling("game-server");
    private static final List<String> SERVER_OUTPUT = new CopyOnWriteArrayList<>();
    private static Process server;
    private static PrintWriter console;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        Game.deleteTree(SERVER_DIR);
        Files.createDirectories(SERVER_DIR.resolve("puns"));
        Files.createDirectories(SERVER_DIR.resolve("config"));
        Files.writeString(SERVER_DIR.resolve("config/puns-startup.toml"), "enableOnline = false\n");
        // After the twelve bundled puns this server-only pun becomes id 12.
        Files.writeString(SERVER_DIR.resolve("puns/custom_puns.json"), "[{\"id\":0,\"question\":\"Server only q\",\"answer\":\"s\"}]");
        // Pun 12 starts at 10 positive and 10 negative points: approval 50 from 5 reactions.
        Files.writeString(SERVER_DIR.resolve("puns/local_stats.json"), "{\"12\":{\"positivePoints\":10,\"negativePoints\":10,\"approvalRating\":50,\"count\":5,\"lastFetched\":0}}");
        // Binding port 0 makes the system pick a free port; the socket closes so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The same Java and classpath run the host in server mode, the backend URL property is
        // passed through, and error output joins standard output so the reader thread sees both.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dpuns.serverUrl=" + System.getProperty("puns.serverUrl"), "-cp", System.getProperty("java.class.path"),
                "host.ExampleHost", "server", String.valueOf(port))
                .directory(SERVER_DIR.toFile()).redirectErrorStream(true).start();
        // Autoflush sends each console command to the server as soon as it is printed.
        console = new PrintWriter(server.getOutputStream(), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(SERVER_OUTPUT::add));
        reader.setDaemon(true);
        reader.start();
        // Blocks until the server reports it is listening; on failure the message carries all
        // output so far.
        assertTrue(Game.await(() -> SERVER_OUTPUT.stream().anyMatch(l -> l.startsWith("Server listening"))), String.join("\n", SERVER_OUTPUT));
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void join() {
        Game.reset();
        Game.HOST.handle("join 127.0.0.1:" + port + " Tester 4");
    }

    @AfterEach
    void leave() {
        // Only leaves if still connected.
        if (Game.HOST.mc.getConnection() != null) Game.HOST.handle("leave");
        Game.reset();
    }

    @Test
    void loginTakesTheServersPunsAndConfigAndLogoutRestoresTheClients() {
        assertTrue(Game.await(() -> PunDataLoader.getPuns().size() == 13));
        // The client now sees the server's list, including the pun that exists only on the server.
        assertEquals("Server only q", PunDataLoader.getPun(12).question());
        assertTrue(Game.await(() -> !Config.COMMON.enableOnline.get()));
        assertInstanceOf(NetworkedPunStats.class, Puns.SERVER_PUN_STATS_HANDLER);

        Game.HOST.handle("leave");
        // Leaving restores the client's own twelve puns.
        assertEquals(12, PunDataLoader.getPuns().size());
        // the server's enableOnline=false still stands in the client's config, so stats stay local
        assertInstanceOf(LocalPunStats.class, Puns.SERVER_PUN_STATS_HANDLER);
    }

    @Test
    void reactionOnAVoteScreenIsRecordedOnTheServerAndItsAnswerShown() throws Exception {
        assertTrue(Game.await(() -> PunDataLoader.getPuns().size() == 13));
        console.println("puns vote @a byID 12");
        assertTrue(Game.await(() -> Game.HOST.mc.screen instanceof PunVoteScreen vote && vote.pun.id() == 12));
        PunVoteScreen vote = (PunVoteScreen) Game.HOST.mc.screen;
        // The vote screen's stats come from the server, which has 5 reactions stored for pun 12.
        assertTrue(Game.await(() -> vote.stats.getStatsCount(vote.pun) == 5));

        PunIntroScreen.ReactionButton rolling = vote.getButtonForReaction(ReactionType.ROLLING);
        assertNotNull(rolling);
        // The click lands 12 px right of and below the button's corner.
        Game.HOST.handle("click " + (rolling.getX() + 12) + " " + (rolling.getY() + 12));

        assertTrue(Game.await(() -> {
            try {
                // The server writes its stats file as indented JSON, hence the space after the
                // colon.
                return Files.readString(SERVER_DIR.resolve("puns/local_stats.json")).contains("\"count\": 6");
            } catch (Exception e) {
                return false;
            }
        }));
        // ROLLING adds 3 positive points: 13 positive against 10 negative gives 13 * 100 / 23 =
        // 56.5, shown as 56, from 6 reactions.
        assertTrue(Game.await(() -> vote.stats.getApprovalRating(vote.pun) == 56 && vote.stats.getStatsCount(vote.pun) == 6));
    }
}
