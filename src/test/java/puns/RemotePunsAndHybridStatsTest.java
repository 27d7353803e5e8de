/*
 * Runs pun loading and reaction stats against a local stats backend, started before each test on
 * the port of the puns.serverUrl property with a two-entry pun list and stopped after. The loader
 * takes the backend list while it answers and falls back on reload; the hybrid handler sends
 * reactions on backend puns to the backend, keeps custom puns local and serves cached remote stats
 * once the backend is gone.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.StatsBackend;

import puns.data.PunDataLoader;
import puns.data.PunDataLoader.PunEntry;
import puns.data.ReactionType;
import puns.network.HybridPunStatsHandler;
import puns.network.LocalPunStats;
import puns.network.PunStats;

/** The stats backend replacement runs at the address that puns.serverUrl names for the tests. */
class RemotePunsAndHybridStatsTest {
    private StatsBackend backend;

    @BeforeEach
    void startBackend() throws Exception {
        Path list = Game.dir().resolveSibling("backend-puns.json");
        Files.writeString(list, "[{\"id\":0,\"question\":\"Backend q0\",\"answer\":\"b0\"},{\"id\":1,\"question\":\"Backend q1\",\"answer\":\"b1\"}]");
        backend = new StatsBackend(URI.create(System.getProperty("puns.serverUrl")).getPort(), list);
        // Game is reset only once the backend answers, because the first test reads the backend
        // list without reloading.
        Game.reset();
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
        Game.reset();
    }

    @Test
    void loadPunsTakesTheBackendListWhileItAnswers() {
        assertEquals(new PunEntry(1, "Backend q1", "b1"), PunDataLoader.getPun(1));
        assertEquals(2, PunDataLoader.ACTIVE_PUNS.size());
        assertTrue(PunDataLoader.USED_REMOTE_ONLY);
        assertTrue(PunDataLoader.matchesRemotePun(new PunEntry(0, "Backend q0", "b0")));
        // The same text under id 5 does not match, so the id is part of the comparison.
        assertFalse(PunDataLoader.matchesRemotePun(new PunEntry(5, "Backend q0", "b0")));

        backend.stop();
        PunDataLoader.reloadPuns();
        assertEquals(12, PunDataLoader.ACTIVE_PUNS.size());
        assertFalse(PunDataLoader.USED_REMOTE_ONLY);
    }

    @Test
    void hybridSendsBackendPunsToTheBackendAndKeepsCustomPunsLocal() {
        PunDataLoader.addCustomPun("Custom q", "c");
        PunEntry remote = PunDataLoader.getPun(1);
        // The custom pun takes id 2, the next after the backend's ids 0 and 1.
        PunEntry custom = PunDataLoader.getPun(2);
        HybridPunStatsHandler stats = new HybridPunStatsHandler();

        stats.addReaction(remote, ReactionType.ROLLING);
        stats.addReaction(custom, ReactionType.ANGRY);

        // Remote reactions arrive asynchronously, hence the wait; one ROLLING reaction there gives
        // 100 approval.
        assertTrue(Game.await(() -> stats.remote.fetchStatsFromServer(remote).count == 1));
        assertEquals(100, stats.remote.fetchStatsFromServer(remote).approvalRating);
        assertEquals(0, stats.remote.fetchStatsFromServer(custom).count);
        // ANGRY on the custom pun lands locally as 3 negative points.
        assertEquals(3, LocalPunStats.LOCAL_STATS.get(2).negativePoints);
        assertFalse(LocalPunStats.LOCAL_STATS.containsKey(1));
        assertTrue(Game.await(() -> stats.getStatsCount(remote) == 1));

        backend.stop();
        // With the backend stopped, the count still comes from the cache, whose entry is younger
        // than CACHE_TTL_MS.
        assertEquals(1, stats.remote.fetchStatsFromServer(remote).count);
        assertTrue(System.currentTimeMillis() - PunStats.CACHE.get(remote).lastFetched < PunStats.CACHE_TTL_MS);
    }
}
