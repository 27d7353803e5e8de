/*
 * Tests the /puns command tree on an in-process server from the example host, with Alice at op
 * level 4 and Bob at level 0. Each player's client end of a memory connection queues what arrives
 * in Client.arrived, so nothing reaches a player's chat, screen or pun list until run or flush
 * executes that queue. Both players share the single Minecraft client instance, so whichever queue
 * is flushed last decides the open screen. Chat lines are compared as described text ending in a
 * bracketed style, and console commands are checked through what Game.stdout captures. setUp
 * resets the shared game state before a new server starts, so each test begins from the twelve
 * bundled puns, ids 0 to 11.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import puns.client.PunVoteScreen;
import puns.data.PunDataLoader;

/** The /puns commands as registered through RegisterCommandsEvent, typed by players and at the console. */
class CommandsTest {
    private MinecraftServer server;
    private Client alice;
    private Client bob;

    /** A player whose client end queues what arrives; flush runs it as the client's main thread would. */
    private final class Client {
        final ServerPlayer player;
        final List<Runnable> arrived = new ArrayList<>();
        final List<String> chat = new ArrayList<>();
        /**
         * Goes up by every queued item at flush and down by one for each chat frame, so it counts
         * the non-chat payloads this player has taken in.
         */
        int payloads;

        Client(String name, int opLevel) {
            // The first end belongs to the client and feeds its work into arrived, where it waits
            // for flush; the second end is the server's.
            Connection[] ends = Connection.memoryPair(arrived::add, Runnable::run);
            ends[0].player = new Player(name);
            // Chat frames are decoded into their described text and taken back out of the payload
            // count.
            ends[0].hostFrames = (id, buffer) -> {
                chat.add(Connection.readChat(buffer).describe());
                payloads--;
            };
            player = new ServerPlayer(name, opLevel, new ServerGamePacketListenerImpl(ends[1]));
            ends[1].player = player;
            // Without this the player is absent from the server's list, so player selectors and
            // messages to all players would miss it.
            server.getPlayerList().getPlayers().add(player);
        }

        /** Runs what arrived; returns the last chat line. */
        String run(String command) {
            // The source carries this player's op level, which decides whether admin subcommands
            // parse at all.
            Commands.performCommand(server.getDispatcher(), CommandSourceStack.of(server, player), command);
            return flush();
        }

        String flush() {
            payloads += arrived.size();
            // Copying and clearing before running means work queued while the tasks run waits for
            // the next flush instead of changing the list being iterated.
            List<Runnable> tasks = new ArrayList<>(arrived);
            arrived.clear();
            tasks.forEach(Runnable::run);
            // The last line may be left over from an earlier command; null means this player has
            // never received any chat.
            return chat.isEmpty() ? null : chat.get(chat.size() - 1);
        }
    }

    @BeforeEach
    void setUp() {
        Game.reset();
        server = ExampleHost.startServer();
        alice = new Client("Alice", 4);
        bob = new Client("Bob", 0);
    }

    private String console(String command) {
        return Game.stdout(() -> Commands.performCommand(server.getDispatcher(), server.createCommandSourceStack(), command));
    }

    /**
     * Fails the test unless the shared client currently shows a vote screen.
     */
    private static PunDataLoader.PunEntry votedPun() {
        return assertInstanceOf(PunVoteScreen.class, Minecraft.getInstance().screen).pun;
    }

    @Test
    void sendPutsARandomPunInChatWithTheGivenStyle() {
        String line = bob.run("puns send");
        // With no target or style the pun goes out as "question - answer" in yellow.
        assertTrue(PunDataLoader.ACTIVE_PUNS.stream().anyMatch(p -> line.equals(p.question() + " - " + p.answer() + " [yellow]")), line);
        // Alice sent nothing yet holds exactly one chat line, so a send with no target reaches
        // every player.
        assertEquals(1, alice.flush() == null ? 0 : alice.chat.size());

        // The arguments after the target are colour, bold and italic; the style suffix lists them
        // in that order.
        alice.run("puns send Bob dark_aqua true true");
        assertTrue(bob.flush().endsWith(" [dark_aqua, bold, italic]"));
        alice.run("puns send @s gold false");
        assertTrue(alice.chat.get(alice.chat.size() - 1).endsWith(" [gold]"));
    }

    @Test
    void sendRefusesUnknownAndNonColourNamesAndUnknownTargets() {
        // Only the sixteen chat colours pass, so formatting names such as bold are refused like
        // unknown words, and errors go only to the sender, leaving Bob with nothing.
        assertEquals("Invalid color: purple [red]", alice.run("puns send Bob purple"));
        assertEquals("Invalid color: bold [red]", alice.run("puns send Bob bold"));
        assertEquals("No player was found [red]", alice.run("puns send Nobody"));
        assertNull(bob.flush());
    }

    @Test
    void voteOpensARandomPunForAllOrForTheTargets() {
        assertTrue(console("puns vote").contains("Started random pun voting for all players."));
        alice.flush();
        // A vote for all players gives Alice the vote payload and then the resent pun list.
        assertEquals(2, alice.payloads); // the vote, then the resent list
        assertTrue(PunDataLoader.ACTIVE_PUNS.contains(votedPun()));

        Minecraft.getInstance().setScreen(null);
        alice.run("puns vote Bob");
        // A vote aimed at Bob still resends the list to Alice, one payload more, but opens nothing
        // on her side.
        assertEquals(3, alice.payloads); // only the resent list
        assertNull(Minecraft.getInstance().screen);
        bob.flush();
        // Bob was never flushed after the console vote, so his queue held its two payloads plus
        // this vote's two.
        assertEquals(4, bob.payloads);
        assertInstanceOf(PunVoteScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void voteCreateAddsACustomPunAndOpensAVoteOnIt() throws Exception {
        // Escaped quotes survive inside quoted arguments, and the vote went to one player because
        // only Alice was targeted.
        assertTrue(alice.run("puns vote Alice create \"Why did the \\\"pun\\\" stay?\" \"It was intended.\"").startsWith("Created pun and started vote for 1 players"));
        // The new pun takes id 12, straight after the twelve bundled ones.
        assertEquals(new PunDataLoader.PunEntry(12, "Why did the \"pun\" stay?", "It was intended."), votedPun());
        assertTrue(Files.readString(PunDataLoader.CUSTOM_FILE.toPath()).contains("It was intended."));
    }

    @Test
    void voteFindPicksAMatchingPun() {
        // The expected ids refer to the bundled list's order.
        alice.run("puns vote @a find fuzzy question creeper");
        assertEquals(0, votedPun().id());
        alice.run("puns vote @a find fuzzy answer PORK-FOLIO");
        assertEquals(5, votedPun().id());
        alice.run("puns vote @a find exact both \"What is a zombie's favourite street?\" \"A dead end.\"");
        assertEquals(9, votedPun().id());
        assertTrue(alice.chat.get(alice.chat.size() - 1).startsWith("[EXACT] Found pun: \"What is a zombie's favourite street?\""));
        alice.run("puns vote @a find fuzzy any \"world wide web\"");
        // The phrase sits in pun 11's answer, so "any" searches answers as well as questions.
        assertEquals(11, votedPun().id());
    }

    @Test
    void voteFindRefusesWhatItCannotMatch() {
        // The word that fuzzy matched to pun 0 finds nothing under an exact question search.
        assertEquals("No pun found with exact question search. [red]", alice.run("puns vote @a find exact question creeper"));
        // The search type is checked before the mode, so this fails on "loose" alone.
        assertEquals("Search type must be 'fuzzy' or 'exact'. [red]", alice.run("puns vote @a find loose any creeper"));
        assertEquals("Invalid mode: sideways [red]", alice.run("puns vote @a find fuzzy sideways creeper"));
        // "Both" gets the two-part error rather than the invalid-mode one, so the mode is matched
        // regardless of case.
        assertEquals("Mode 'both' requires two parts: question and answer. [red]", alice.run("puns vote @a find fuzzy Both creeper"));
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void voteByIdOpensThePunAtThatPosition() {
        assertEquals("Started vote with punId=4 for 2 players. [default]", alice.run("puns vote @a byID 4"));
        assertEquals(PunDataLoader.getPun(4), votedPun());
        // The integer argument's lower bound refuses -1 during parsing, before the command runs.
        assertTrue(alice.run("puns vote @a byID -1").startsWith("Integer must not be less than 0"));
    }

    @Test
    void addAndRemoveChangeTheCustomFileAndResendTheList() {
        assertEquals("Added custom pun: Q? -> A! [default]", alice.run("puns add \"Q?\" \"A!\""));
        // The resent list only lands in the client's SYNCED_PUNS once Bob's queue runs.
        bob.flush();
        assertEquals(13, PunDataLoader.SYNCED_PUNS.size());
        assertEquals("No custom pun found with ID: 99 [red]", alice.run("puns remove 99"));
        // Removal goes by id, and the pun added above holds id 12.
        assertEquals("Removed custom pun with ID: 12 [default]", alice.run("puns remove 12"));
        bob.flush();
        assertEquals(12, PunDataLoader.SYNCED_PUNS.size());
    }

    @Test
    void reloadAndList() {
        assertEquals("Reloaded puns. Active size: 12 [default]", alice.run("puns reload"));
        String log = console("puns list");
        assertTrue(log.contains("Server Active Puns (12)") && log.contains("[ID: 11] How do spiders talk to each other? -> Over the world wide web."), log);
        assertTrue(log.contains("List of 12 puns printed to server log."));
        int before = alice.payloads;
        alice.run("puns list");
        // A player's list request prints to the server log and also sends that player one payload.
        assertEquals(before + 1, alice.payloads);
    }

    @Test
    void fileCommandsClearAndRestoreTheLists() throws Exception {
        alice.run("puns add \"Q\" \"A\"");
        // The emptied puns.json is authoritative, so the bundled puns drop out and only the custom
        // pun remains, renumbered from 0.
        assertEquals("Cleared puns.json. [default]", alice.run("puns clearFile"));
        assertEquals(List.of(new PunDataLoader.PunEntry(0, "Q", "A")), PunDataLoader.ACTIVE_PUNS);
        assertEquals("Cleared all custom puns. [default]", alice.run("puns clearCustom"));
        assertTrue(PunDataLoader.ACTIVE_PUNS.isEmpty());
        assertEquals("No puns are available. [red]", alice.run("puns vote"));
        assertEquals("No puns are available. [red]", alice.run("puns vote Bob"));
        // With every list empty, even position 0 has no pun.
        assertEquals("No pun found with ID: 0 [red]", alice.run("puns vote @a byID 0"));
        assertEquals("[]", Files.readString(PunDataLoader.CUSTOM_FILE.toPath()));
        // Deleting puns.json, while the custom file holds "[]", brings back exactly the twelve
        // bundled puns.
        assertEquals("Deleted puns.json. Falling back to bundled/custom. [default]", alice.run("puns deleteFile"));
        assertFalse(PunDataLoader.PUNS_FILE.exists());
        assertEquals(12, PunDataLoader.ACTIVE_PUNS.size());
    }

    @Test
    void adminSubcommandsNeedLevelTwoWhileSendIsOpen() {
        for (String admin : List.of("vote", "add \"q\" \"a\"", "remove 1", "reload", "list", "deleteFile", "clearFile", "clearCustom"))
            assertTrue(bob.run("puns " + admin).startsWith("Unknown or incomplete command"), admin);
        // The custom file never appears, so the add attempt did nothing.
        assertFalse(PunDataLoader.CUSTOM_FILE.exists());
        assertEquals(List.of("send"), server.getDispatcher().getCompletionSuggestions("puns ", CommandSourceStack.of(server, bob.player)));
        assertTrue(bob.run("puns send @s").endsWith("[yellow]"));
    }

    @Test
    void completionOffersColoursSearchTypesAndModes() {
        List<String> colours = server.getDispatcher().getCompletionSuggestions("puns send Bob ", CommandSourceStack.of(server, bob.player));
        // All sixteen chat colours are offered, and formatting names are left out.
        assertEquals(16, colours.size());
        assertTrue(colours.contains("light_purple") && !colours.contains("bold"));
        // The "dark" prefix narrows the list to six colours, kept in the order of the full list.
        assertEquals(List.of("dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "dark_gray"),
                server.getDispatcher().getCompletionSuggestions("puns send Bob dark", CommandSourceStack.of(server, bob.player)));
        CommandSourceStack op = CommandSourceStack.of(server, alice.player);
        assertEquals(List.of("fuzzy", "exact"), server.getDispatcher().getCompletionSuggestions("puns vote @a find ", op));
        assertEquals(List.of("any", "question", "answer", "both"), server.getDispatcher().getCompletionSuggestions("puns vote @a find fuzzy ", op));
    }
}
