/*
 * Client-side stats view over a static cache keyed by pun id, which server replies fill. Readers
 * get the cached entry at once. When that entry is missing or older than the TTL, they also send a
 * fetch request, and the server's answer later replaces the entry through updateCacheFromResponse.
 * addReaction applies the reaction to the cache first and then sends it to the server, whose reply
 * overwrites the local guess.
 */
package puns.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import puns.Puns;
import puns.data.PunDataLoader;
import puns.data.ReactionType;

public class NetworkedPunStats implements IPunStats {

    public static final Map<Integer, StatsCache> GLOBAL_CACHE = new ConcurrentHashMap<>();
    /**
     * Ten seconds. An entry whose lastFetched is 0 always counts as stale.
     */
    public static final long CACHE_TTL_MS = 10_000L;

    public static class StatsCache {
        public int positivePoints = 0;
        public int negativePoints = 0;
        public int approvalRating = 0;
        public int count = 0;
        public long lastFetched = 0;
    }

    /**
     * Updates the cache from a stats response sent by the server.
     */
    public static void updateCacheFromResponse(PunDataLoader.PunEntry pun, int pos, int neg, int app, int cnt) {
        // Builds a fresh object instead of mutating the old one. Callers still holding the old
        // entry keep seeing its values.
        StatsCache sc = new StatsCache();
        sc.positivePoints = pos;
        sc.negativePoints = neg;
        sc.approvalRating = app;
        sc.count = cnt;
        sc.lastFetched = System.currentTimeMillis();
        GLOBAL_CACHE.put(pun.id(), sc);
    }

    /**
     * Returns cached stats immediately, and asynchronously fetches fresh data if TTL expired.
     */
    public StatsCache fetchStatsIfNeeded(PunDataLoader.PunEntry pun) {
        StatsCache stats = GLOBAL_CACHE.get(pun.id());
        long now = System.currentTimeMillis();

        // Sends a request when there is no entry or the entry is older than the TTL. The reply
        // arrives later, so this call still returns the old or empty values.
        if (stats == null || now - stats.lastFetched > CACHE_TTL_MS) {
            asyncFetchStats(pun);
            // asyncFetchStats may already have added an empty entry; this put replaces it with
            // another empty one, so lastFetched stays 0 until the reply arrives.
            if (stats == null) {
                stats = new StatsCache();
                GLOBAL_CACHE.put(pun.id(), stats);
            }
        }
        return stats;
    }

    @Override
    public void addReaction(PunDataLoader.PunEntry pun, ReactionType reaction) {
        int id = pun.id();
        // Updates the cache before the server confirms, so the UI shows the reaction at once.
        StatsCache cache = GLOBAL_CACHE.computeIfAbsent(id, k -> new StatsCache());
        cache.count++;
        if (reaction.getPoints() > 0) cache.positivePoints += reaction.getPoints();
        else if (reaction.getPoints() < 0) cache.negativePoints += -reaction.getPoints();

        int total = cache.positivePoints + cache.negativePoints;
        // Float division truncated to int: positive 1 and negative 2 give 33.
        cache.approvalRating = total == 0 ? 0 : (int) (cache.positivePoints * 100f / total);
        // Marks the entry fresh so reads skip refetching for the next 10 seconds. The reaction is
        // then sent, and the server answers with authoritative stats that replace this entry.
        cache.lastFetched = System.currentTimeMillis();

        // Send to server (non-blocking)
        Minecraft.getInstance().getConnection().send(
            new ServerboundCustomPayloadPacket(new PunPackets.SendReactionPayload(pun, reaction.name()))
        );
    }

    @Override
    public void asyncFetchStats(PunDataLoader.PunEntry pun) {
        int id = pun.id();
        try {
            // Any exception while sending is logged. In that case the empty entry below is not
            // created.
            Minecraft.getInstance().getConnection().send(
                new ServerboundCustomPayloadPacket(new PunPackets.FetchStatsPayload(pun))
            );
            // Makes sure an entry exists once the request is out, without touching an existing
            // one.
            GLOBAL_CACHE.computeIfAbsent(id, k -> new StatsCache());
            Puns.debugMessage("Fetching fresh stats for pun: " + id);
        } catch (Exception e) {
            Puns.LOGGER.warn("Failed to send FetchStatsPayload for " + id, e);
        }
    }

    /**
     * Returns cached stats and fetches fresh ones in the background if missing or expired.
     */
    public StatsCache getCached(PunDataLoader.PunEntry pun) {
        int id = pun.id();
        StatsCache stats = GLOBAL_CACHE.get(id);
        long now = System.currentTimeMillis();

        // A new entry has lastFetched 0, so it reads as zeros until the reply lands.
        if (stats == null) {
            stats = new StatsCache();
            GLOBAL_CACHE.put(id, stats);
            asyncFetchStats(pun);
        } else if (now - stats.lastFetched > CACHE_TTL_MS) {
            asyncFetchStats(pun);
        }

        return stats;
    }

    @Override
    public int getApprovalRating(PunDataLoader.PunEntry pun) {
        return getCached(pun).approvalRating;
    }

    @Override
    public int getPositivePoints(PunDataLoader.PunEntry pun) {
        return getCached(pun).positivePoints;
    }

    @Override
    public int getNegativePoints(PunDataLoader.PunEntry pun) {
        return getCached(pun).negativePoints;
    }

    @Override
    public int getStatsCount(PunDataLoader.PunEntry pun) {
        return getCached(pun).count;
    }
}
