/*
 * Keeps per-pun reaction statistics in a static in-memory cache that is filled from an HTTP JSON
 * service. The getters read through fetchStatsIfNeeded, which returns whatever is cached right
 * away (zeros for a pun not yet seen). When online mode is on and the entry is missing or older
 * than ten seconds, it also starts a background fetch, so a caller sees new numbers only on a
 * later call. addReaction posts a reaction and then fetches the stats again, all on its own
 * thread. Each successful response goes through updateCacheFromResponse, which builds a new
 * StatsCache and puts it in CACHE in place of the old one.
 */
package puns.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import puns.Puns;
import puns.config.Config;
import puns.data.PunDataLoader.PunEntry;
import puns.data.ReactionType;

public class PunStats implements IPunStats {
    /**
     * Base URL of the stats service, which the puns.serverUrl system property can replace; the
     * paths /reaction and /stats/{id} are appended to it.
     */
    private static final String SERVER_URL = System.getProperty("puns.serverUrl", "http://203.0.113.10:5000/api");
    private static final Gson GSON = new Gson();

    /**
     * Static and shared by every instance, written both by callers and by background threads.
     * Lookups depend on how PunEntry defines equality.
     */
    public static final Map<PunEntry, StatsCache> CACHE = new ConcurrentHashMap<>();
    /**
     * An entry whose lastFetched is more than 10,000 ms old starts a refresh on its next read.
     */
    public static  final long CACHE_TTL_MS = 10_000;

    /**
     * Mutable holder; lastFetched is in epoch milliseconds and is compared against CACHE_TTL_MS.
     */
    public static class StatsCache {
        public int positivePoints = 0;
        public int negativePoints = 0;
        public int approvalRating = 0;
        public int count = 0;
        public long lastFetched = 0;
    }

    @Override
    public void addReaction(PunEntry pun, ReactionType reaction) {
        // With online mode off, the reaction is neither sent nor recorded by this method.
        if (!Config.COMMON.enableOnline.get()) return;
        // Runs on a new thread so the caller does not wait for the POST and the GET that follow
        // it.
        new Thread(() -> {
            Puns.debugMessage("Sending reaction: pun=" + pun.id() + ", reaction=" + reaction.name());

            sendReactionToServer(pun, reaction);
            // The POST already stores stats from its own response when it succeeds. This GET runs
            // either way, and its result is put into the cache last, so its numbers are the ones
            // kept.
            StatsCache updated = fetchStatsFromServer(pun);
            Puns.debugMessage("Updated stats after reaction for pun=" + pun.id() +
                    " [pos=" + updated.positivePoints + ", neg=" + updated.negativePoints +
                    ", approval=" + updated.approvalRating + ", count=" + updated.count + "]");
            // On a failed GET, fetchStatsFromServer returns the old entry or a new zeroed object,
            // and this put is what stores it.
            CACHE.put(pun, updated);
        }).start();
    }

    private void sendReactionToServer(PunEntry pun, ReactionType reaction) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(SERVER_URL + "/reaction").toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // The POST waits up to 4 s to connect and 6 s to read.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);

            JsonObject payload = new JsonObject();
            // The JSON body holds pun_id as a number and reaction as the enum constant's name.
            payload.addProperty("pun_id", pun.id());
            payload.addProperty("reaction", reaction.name());

            String json = GSON.toJson(payload);
            Puns.debugMessage("POST /reaction payload: " + json);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }

            // getResponseCode sends the request and blocks until the status arrives. A 2xx body is
            // read from the input stream and any other status from the error stream.
            int status = conn.getResponseCode();
            Puns.debugMessage("POST /reaction status=" + status);

            String body;
            if (status >= 200 && status < 300) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    body = sb.toString();
                }
            } else {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    body = sb.toString();
                }
            }

            Puns.debugMessage("POST /reaction body: " + body);

            // Only a 2xx body is parsed as stats; any other status leaves the cache unchanged and
            // just logs a warning.
            if (status >= 200 && status < 300) {
                JsonObject response = GSON.fromJson(body, JsonObject.class);
                StatsCache updated = updateCacheFromResponse(pun, response);
                Puns.debugMessage("Server returned stats after reaction for pun=" + pun.id() +
                        " [pos=" + updated.positivePoints + ", neg=" + updated.negativePoints +
                        ", approval=" + updated.approvalRating + ", count=" + updated.count + "]");
            } else {
                Puns.LOGGER.warn("Reaction POST failed for pun=" + pun.id() + " with status " + status + " and body: " + body);
            }
        } catch (Exception e) {
            Puns.LOGGER.error("Error sending reaction for pun=" + pun.id() + ", reaction=" + reaction.name(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public int getApprovalRating(PunEntry pun) {
        return fetchStatsIfNeeded(pun).approvalRating;
    }

    @Override
    public int getPositivePoints(PunEntry pun) {
        return fetchStatsIfNeeded(pun).positivePoints;
    }

    @Override
    public int getNegativePoints(PunEntry pun) {
        return fetchStatsIfNeeded(pun).negativePoints;
    }

    @Override
    public int getStatsCount(PunEntry pun) {
        return fetchStatsIfNeeded(pun).count;
    }

    /**
     * For example, a first read at t=0 finds nothing, starts a fetch and stores zeros stamped t=0.
     * A read at t=5 s finds an entry under ten seconds old and starts nothing, returning the zeros
     * or the fetched result. A read at t=12 s finds a stale entry and starts another fetch.
     */
    private StatsCache fetchStatsIfNeeded(PunEntry pun) {
        StatsCache stats = CACHE.get(pun);
        if (Config.COMMON.enableOnline.get()) {
            long now = System.currentTimeMillis();
            if (stats == null || now - stats.lastFetched > CACHE_TTL_MS) {
                asyncFetchStats(pun);
            }
        }
        // The placeholder is stamped with the current time, so reads within the TTL do not start a
        // thread each. With online mode off, this is the only way entries are added.
        if (stats == null) {
            stats = new StatsCache();
            stats.positivePoints = 0;
            stats.negativePoints = 0;
            stats.approvalRating = 0;
            stats.count = 0;
            stats.lastFetched = System.currentTimeMillis();
            CACHE.put(pun, stats);
        }
        return stats;
    }

    @Override
    public void asyncFetchStats(PunEntry pun) {
        try {
            new Thread(() -> {
                StatsCache stats = fetchStatsFromServer(pun);
                synchronized (CACHE) {
                    CACHE.put(pun, stats);
                }
                Puns.debugMessage("Async stats fetch complete for pun=" + pun.id());
            }, "PunStatsFetcher").start();
        } catch (NumberFormatException e) {
            Puns.LOGGER.warn("Invalid pun for asyncFetchStats: " + pun.id());
        }
    }

    public StatsCache fetchStatsFromServer(PunEntry pun) {
        // A failed fetch gives the cached stats back, marked as fetched now so they count as fresh
        // until the next refresh is due.
        StatsCache stats = CACHE.getOrDefault(pun, new StatsCache());
        try {
            // GET /stats/{id} sets no timeouts, unlike the POST, and the reader below uses the
            // platform's default charset.
            HttpURLConnection conn = (HttpURLConnection) URI.create(SERVER_URL + "/stats/" + pun.id()).toURL().openConnection();
            conn.setRequestMethod("GET");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                JsonObject response = GSON.fromJson(br, JsonObject.class);
                stats = updateCacheFromResponse(pun, response);
            }
            conn.disconnect();
        } catch (Exception e) {
            Puns.LOGGER.error("Error fetching stats for pun=" + pun.id(), e);
            // If no entry was cached, the new default object is returned without being stored
            // here; a cached entry is restamped in place, which shares that change with every
            // reader.
            stats.lastFetched = System.currentTimeMillis();
        }
        return stats;
    }

    /**
     * Fields missing from the response stay 0: {"positive_points":5,"count":2} gives pos=5, neg=0,
     * approval=0, count=2. A non-numeric value makes getAsInt throw, which both callers catch
     * inside their try blocks.
     */
    private StatsCache updateCacheFromResponse(PunEntry pun, JsonObject response) {
        StatsCache stats = new StatsCache();
        if (response.has("positive_points")) stats.positivePoints = response.get("positive_points").getAsInt();
        if (response.has("negative_points")) stats.negativePoints = response.get("negative_points").getAsInt();
        if (response.has("approval_rating")) stats.approvalRating = response.get("approval_rating").getAsInt();
        if (response.has("count")) stats.count = response.get("count").getAsInt();
        stats.lastFetched = System.currentTimeMillis();
        Puns.debugMessage("Updated cache for pun=" + pun.id() +
                " [pos=" + stats.positivePoints + ", neg=" + stats.negativePoints +
                ", approval=" + stats.approvalRating + ", count=" + stats.count + "]");
        // Stored before returning, so callers that put the returned object again do not change the
        // cache's contents.
        CACHE.put(pun, stats);
        return stats;
    }
}
