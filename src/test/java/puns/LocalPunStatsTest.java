/*
 * Checks LocalPunStats: each reaction adds its points to a pun's positive or negative total,
 * approval is the positive share of both totals as a whole percentage, every reaction counts
 * including NEUTRAL, and a fresh instance reads the saved stats back once the in-memory
 * LOCAL_STATS is cleared.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import puns.data.PunDataLoader.PunEntry;
import puns.data.ReactionType;
import puns.network.LocalPunStats;

class LocalPunStatsTest {
    private static final PunEntry PUN = new PunEntry(3, "q", "a");

    @BeforeEach
    void setUp() {
        Game.reset();
    }

    @Test
    void pointsAndApprovalAreKeptAndReloaded() {
        LocalPunStats stats = new LocalPunStats();
        stats.addReaction(PUN, ReactionType.ROLLING);
        stats.addReaction(PUN, ReactionType.NEUTRAL);
        stats.addReaction(PUN, ReactionType.CRINGE);
        assertEquals(3, stats.getPositivePoints(PUN));
        assertEquals(2, stats.getNegativePoints(PUN));
        // 3 positive out of 3 + 2 points gives 60.
        assertEquals(60, stats.getApprovalRating(PUN));
        assertEquals(3, stats.getStatsCount(PUN));

        LocalPunStats.LOCAL_STATS.clear();
        LocalPunStats reloaded = new LocalPunStats();
        assertEquals(60, reloaded.getApprovalRating(PUN));
        assertEquals(3, reloaded.getStatsCount(PUN));
    }

    @Test
    void onlyNeutralReactionsGiveNoApproval() {
        LocalPunStats stats = new LocalPunStats();
        stats.addReaction(PUN, ReactionType.NEUTRAL);
        // No points on either side give 0 approval rather than a division error.
        assertEquals(0, stats.getApprovalRating(PUN));
        assertEquals(1, stats.getStatsCount(PUN));
        // A reaction with no pun is ignored.
        stats.addReaction(null, ReactionType.ANGRY);
        assertEquals(0, stats.getNegativePoints(PUN));
    }
}
