/*
 * Drives the pun intro screen, its wheel and the vote screen through the example host: setting a
 * TitleScreen is expected to open a PunIntroScreen instead, clicks and keys go through
 * Game.HOST.handle as text commands, and texts renders a screen into a recording GuiGraphics to
 * read what was drawn. Every test starts from Game.reset, and reaction counts come from
 * LocalPunStats.LOCAL_STATS by pun id.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import puns.client.ClientPacketHandler;
import puns.client.PunIntroScreen;
import puns.client.PunVoteScreen;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.data.ReactionType;
import puns.network.LocalPunStats;
import puns.network.PunPackets;

/** The pun screen, the wheel of fortune and the vote screen, driven by the example host's input. */
class ScreensTest {
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    void setUp() {
        Game.reset();
    }

    /**
     * Renders with the mouse at 0,0 and no partial tick, then keeps the strings of drawn items
     * whose kind is text, in drawing order.
     */
    private static List<String> texts(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0f);
        return graphics.drawn.stream().filter(d -> d.kind().equals("text")).map(GuiGraphics.Drawn::what).toList();
    }

    private PunIntroScreen openPunScreen() {
        // Setting the title screen is expected to put a pun screen in its place, with the title
        // screen kept as its parent.
        mc.setScreen(new TitleScreen());
        return assertInstanceOf(PunIntroScreen.class, mc.screen);
    }

    private static void click(PunIntroScreen.ReactionButton button) {
        // Clicks 12 pixels right of and below the button's corner, which is inside it as long as
        // the button is at least 13 pixels wide and high.
        Game.HOST.handle("click " + (button.getX() + 12) + " " + (button.getY() + 12));
    }

    private static int count(PunDataLoader.PunEntry pun) {
        LocalPunStats.StatsCache stats = LocalPunStats.LOCAL_STATS.get(pun.id());
        // A pun with no stats entry has had no reaction, so it counts as 0.
        return stats == null ? 0 : stats.count;
    }

    @Test
    void punScreenReactionIsRecordedAndFadesToTheTitleScreen() throws Exception {
        PunIntroScreen screen = openPunScreen();
        Screen title = screen.getParent();
        assertTrue(texts(screen).containsAll(List.of(screen.pun.question(), screen.pun.answer(), "No Rating!")));
        for (ReactionType reaction : ReactionType.values()) assertNotNull(screen.getButtonForReaction(reaction));

        PunIntroScreen.ReactionButton rolling = screen.getButtonForReaction(ReactionType.ROLLING);
        click(rolling);
        assertEquals(1, count(screen.pun));
        assertTrue(java.nio.file.Files.readString(LocalPunStats.STATS_FILE.toPath()).contains("\"count\": 1"));
        assertEquals(1, screen.floatingTexts.size());
        assertEquals(3, screen.floatingTexts.get(0).points);
        // After a reaction the pressed button stays marked and the wheel button is disabled.
        assertTrue(rolling.isPressedButton && !screen.wheelButton.active);
        PunIntroScreen.ReactionButton other = screen.getButtonForReaction(ReactionType.ANGRY);
        float startY = other.py;
        // While the host runs on, the unpressed buttons move away, and later the screen returns to
        // its parent title screen.
        Game.HOST.runFor(600);
        assertTrue(other.animating && other.py != startY);
        assertTrue(Game.await(() -> mc.screen == title));
    }

    @Test
    void onlyPunsLeadsToAnotherPunScreen() {
        Config.COMMON.onlyPuns.set(true);
        PunIntroScreen screen = openPunScreen();
        click(screen.getButtonForReaction(ReactionType.COOL));
        assertTrue(Game.await(() -> mc.screen != screen));
        assertInstanceOf(PunIntroScreen.class, mc.screen);
    }

    @Test
    void refreshKeyBoundToRInTheOptionsShowsANewPunScreenAndEscapeNoLonger() {
        PunIntroScreen screen = openPunScreen();
        // Escape (256, as InputConstants.KEY_ESCAPE numbers it) leaves the pun screen open, while
        // key 82 replaces it with a new one.
        Game.HOST.handle("key 256");
        assertSame(screen, mc.screen);
        Game.HOST.handle("key 82");
        assertNotSame(screen, assertInstanceOf(PunIntroScreen.class, mc.screen));
    }

    @Test
    void statsAreFetchedAgainEvery200Ticks() {
        PunIntroScreen screen = openPunScreen();
        // The casts assume the screen's handler is hybrid with a LocalPunStats local side; zeroing
        // lastFetched shows when the next fetch writes a new time.
        LocalPunStats.StatsCache stats = ((LocalPunStats) ((puns.network.HybridPunStatsHandler) screen.stats).local).getCached(screen.pun);
        stats.lastFetched = 0;
        // 199 ticks leave the time at 0 and the 200th refetches, so stats refresh on every 200th
        // tick.
        for (int i = 0; i < 199; i++) screen.tick();
        assertEquals(0, stats.lastFetched);
        screen.tick();
        assertTrue(stats.lastFetched > 0);
    }

    @Test
    void stampShowsApprovalWithItsEmoticonBands() {
        PunIntroScreen screen = openPunScreen();
        // One positive point makes the stamp show approval instead of No Rating!, after which
        // approvalRating is set by hand.
        LocalPunStats.StatsCache stats = LocalPunStats.LOCAL_STATS.computeIfAbsent(screen.pun.id(), id -> new LocalPunStats.StatsCache());
        stats.positivePoints = 1;
        // Each band is checked at its edges: 75 and above add :), exactly 69 adds ... nice, 25 and
        // below add :(, and 74, 70, 68 and 26 show the bare percentage.
        int[] ratings = {100, 75, 74, 70, 69, 68, 26, 25, 0};
        String[] shown = {"Approval: 100% :)", "Approval: 75% :)", "Approval: 74% ", "Approval: 70% ", "Approval: 69% ... nice",
                "Approval: 68% ", "Approval: 26% ", "Approval: 25% :(", "Approval: 0% :("};
        for (int i = 0; i < ratings.length; i++) {
            stats.approvalRating = ratings[i];
            assertTrue(texts(screen).contains(shown[i]), shown[i]);
        }
    }

    @Test
    void approvalFollowsTheReactionAndASecondReactionIsIgnored() {
        PunIntroScreen screen = openPunScreen();
        click(screen.getButtonForReaction(ReactionType.SMILING));
        // The ANGRY click after SMILING changes neither the count nor the 100% approval.
        click(screen.getButtonForReaction(ReactionType.ANGRY));
        assertEquals(1, count(screen.pun));
        assertTrue(texts(screen).contains("Approval: 100% :)"));
    }

    @Test
    void wheelButtonOpensAndClosesAndEscapeClosesAnUnspunWheel() {
        PunIntroScreen screen = openPunScreen();
        // Clicks at 392,215 hit the wheel button, which toggles the wheel; escape then closes an
        // unspun wheel but not the screen.
        Game.HOST.handle("click 392 215");
        assertTrue(screen.wheel.isActive());
        Game.HOST.handle("click 392 215");
        assertFalse(screen.wheel.isActive());
        Game.HOST.handle("click 392 215");
        Game.HOST.handle("key 256");
        assertFalse(screen.wheel.isActive());
        assertSame(screen, mc.screen);
    }

    @Test
    void slowSpinIsTooSlow() {
        PunIntroScreen screen = openPunScreen();
        Game.HOST.handle("click 392 215");
        // A short, slow drag stays under the spin threshold, shows the too-slow message and
        // records no reaction.
        Game.HOST.handle("drag 300 145 300 150 400");
        Game.HOST.handle("wait 100");
        assertFalse(screen.wheel.hasExceededThreshold());
        assertTrue(screen.wheel.showTooSlowMessage);
        assertTrue(texts(screen).contains("Too slow! Spin it harder!"));
        assertEquals(0, count(screen.pun));
    }

    @Test
    void fastSpinPlaysTheReactionUnderTheHandOnceItStops() {
        PunIntroScreen screen = openPunScreen();
        Game.HOST.handle("click 392 215");
        Game.HOST.handle("drag 340 155 240 55 150");
        // Angle and speed are read right after release; after the wait, the wheel has turned less
        // than 0.5 times its release speed.
        float released = screen.wheel.wheelAngle, degreesPerSecond = Math.abs(screen.wheel.angularVelocity);
        Game.HOST.handle("wait 100");
        assertTrue(screen.wheel.hasExceededThreshold());
        assertTrue(Math.abs(screen.wheel.wheelAngle - released) < degreesPerSecond * 0.5f);
        // Escape does not close a wheel that has been spun.
        Game.HOST.handle("key 256");
        assertTrue(screen.wheel.isActive());
        // The wait of up to 30000 lets the wheel stop; then exactly one reaction is recorded, one
        // button is pressed and the wheel button is off.
        assertTrue(Game.await(() -> count(screen.pun) == 1, 30_000));
        assertEquals(1, java.util.Arrays.stream(ReactionType.values()).filter(r -> screen.getButtonForReaction(r).isPressedButton).count());
        assertFalse(screen.wheelButton.active);
    }

    @Test
    void wheelStopPicksTheSliceUnderTheHand() {
        // The change between 17.9 and 18.1 puts a slice edge at 18, and 1152 is three turns plus
        // 72, so whole turns are expected to drop out.
        Object[][] cases = {{0f, ReactionType.ANGRY}, {17.9f, ReactionType.ANGRY}, {18.1f, ReactionType.ROLLING}, {36f, ReactionType.ROLLING},
                {-36f, ReactionType.CROSSED}, {180f, ReactionType.ZANY}, {1000f, ReactionType.CRINGE}, {1152f, ReactionType.EXPRESSIONLESS}};
        for (Object[] c : cases) {
            PunIntroScreen screen = openPunScreen();
            screen.setWheelActive(true);
            screen.wheel.wheelAngle = (float) c[0];
            screen.wheel.triggerWheelReaction();
            assertTrue(screen.getButtonForReaction((ReactionType) c[1]).isPressedButton, "angle " + c[0]);
            // A second trigger on the same screen records nothing more, and the reset clears stats
            // before the next angle.
            screen.wheel.triggerWheelReaction();
            assertEquals(1, count(screen.pun));
            Game.reset();
        }
    }

    @Test
    void voteScreenFromTheServerTakesOneReactionAndEscapeCountsNeutral() {
        Game.HOST.handle("join");
        PunDataLoader.PunEntry pun = PunDataLoader.getPun(6);
        // join connects the client to Game.HOST.server; the first player's connection sends the
        // vote packet and one host step delivers it.
        Game.HOST.server.getPlayerList().getPlayers().get(0).connection.send(new ClientboundCustomPayloadPacket(new PunPackets.OpenVoteScreenPayload(pun)));
        Game.HOST.step();
        PunVoteScreen vote = assertInstanceOf(PunVoteScreen.class, mc.screen);
        assertEquals(pun, vote.pun);
        assertTrue(String.join(" ", texts(vote)).contains("Why was the redstone engineer calm? He never lost his current."));
        // Only the GRIMACE click counts, giving one negative point; the ZANY click and the escape
        // after it add nothing.
        click(vote.getButtonForReaction(ReactionType.GRIMACE));
        click(vote.getButtonForReaction(ReactionType.ZANY));
        Game.HOST.handle("key 256");
        assertEquals(1, count(pun));
        assertEquals(1, LocalPunStats.LOCAL_STATS.get(pun.id()).negativePoints);

        // A null pun opens a placeholder with id -1; escape there closes to no screen while
        // counting one neutral reaction with no points.
        ClientPacketHandler.openVoteScreen(null);
        PunVoteScreen placeholder = assertInstanceOf(PunVoteScreen.class, mc.screen);
        assertEquals(-1, placeholder.pun.id());
        Game.HOST.handle("key 256");
        assertNull(mc.screen);
        assertEquals(1, count(placeholder.pun));
        assertEquals(0, LocalPunStats.LOCAL_STATS.get(-1).positivePoints + LocalPunStats.LOCAL_STATS.get(-1).negativePoints);
        Game.HOST.handle("leave");
    }
}
