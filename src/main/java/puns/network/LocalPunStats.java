/*
 * Keeps per-pun reaction tallies in a static concurrent map keyed by pun id and saves them as
 * pretty-printed JSON under the game directory. The constructor merges the file into the map. Each
 * addReaction updates one tally, recomputes its approval percentage and rewrites the whole file.
 * The getters read the map and create an empty entry for ids not seen before, so they return zeros
 * rather than failing, but they can grow the map. Because the map is static, every instance shares
 * the same tallies.
 */
package puns.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

import puns.Puns;
import puns.data.PunDataLoader;
import puns.data.ReactionType;

/**
 * Stores and calculates approval locally.
 */
public class LocalPunStats implements IPunStats {

    public static final File STATS_FILE = FMLPaths.GAMEDIR.get().resolve("puns/local_stats.json").toFile();
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Static and shared by all instances, so each constructor call merges the file into the same
     * map again.
     */
    public static final Map<Integer, StatsCache> LOCAL_STATS = new ConcurrentHashMap<>();

    /**
     * Gson writes these field names as the JSON keys, so renaming a field makes its saved values
     * load as 0.
     */
    public static class StatsCache {
        public int positivePoints = 0;
        public int negativePoints = 0;
        public int approvalRating = 0;
        public int count = 0;
        public long lastFetched = 0;
    }

    public LocalPunStats() {
        loadLocalStats();
    }

    public synchronized void loadLocalStats() {
        if (!STATS_FILE.exists()) {
            Puns.LOGGER.info("local_stats.json not found - will be created on first reaction");
            return;
        }
        try (var reader = new FileReader(STATS_FILE)) {
            Type type = new TypeToken<Map<Integer, StatsCache>>(){}.getType();
            Map<Integer, StatsCache> loaded = GSON.fromJson(reader, type);
            // Gson yields null for an empty or literal-null file, hence the guard. putAll
            // overwrites ids already in memory and keeps the others.
            if (loaded != null) LOCAL_STATS.putAll(loaded);
            Puns.LOGGER.info("Loaded local_stats.json with {} entries", loaded == null ? 0 : loaded.size());
        } catch (Exception e) {
            // Any failure, including malformed JSON, is only logged, and the map keeps whatever it
            // held before.
            Puns.LOGGER.error("Failed to load local_stats.json", e);
        }
    }

    @Override
    public void addReaction(PunDataLoader.PunEntry pun, ReactionType reaction) {
        if (pun == null) {
            Puns.LOGGER.warn("LocalPunStats.addReaction called with invalid pun: {}", pun);
            return;
        }

        Puns.LOGGER.info("Local reaction: punId={} reaction={}", pun.id(), reaction);

        StatsCache stats = LOCAL_STATS.computeIfAbsent(pun.id(), k -> new StatsCache());

        // The sign of the reaction's points picks the bucket: +3 adds 3 to positive, -2 adds 2 to
        // negative, and 0 changes neither but still counts.
        int points = reaction.getPoints();
        if (points > 0) {
            stats.positivePoints += points;
        } else if (points < 0) {
            stats.negativePoints += Math.abs(points);
        }

        stats.count++;
        // Multiplying by 100L does the math in long so large tallies cannot overflow. Division
        // truncates: positive 2 and negative 1 give 200 / 3 = 66.
        stats.approvalRating = (stats.positivePoints + stats.negativePoints == 0)
            ? 0
            : (int)((stats.positivePoints * 100L) / (stats.positivePoints + stats.negativePoints));

        stats.lastFetched = System.currentTimeMillis();
        // The full map is rewritten on every reaction, not just the changed entry.
        saveLocalStats();
    }

    public synchronized void saveLocalStats() {
        try {
            // Creates the puns folder if it is missing, so the first save works on a fresh game
            // directory.
            Files.createDirectories(STATS_FILE.toPath().getParent());
            try (FileWriter writer = new FileWriter(STATS_FILE)) {
                GSON.toJson(LOCAL_STATS, writer);
            }
        } catch (Exception e) {
            Puns.LOGGER.error("Failed to save local_stats.json", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when count or the summed points are zero; otherwise it truncates the percentage,
     * e.g. 2 and 1 give 66.
     */
    public int calculateApproval(int pos, int neg, int count) {
        if (count == 0) return 0;
        int total = pos + neg;
        return total == 0 ? 0 : (int) (pos * 100.0 / total);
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

    public StatsCache getCached(PunDataLoader.PunEntry pun) {
        // Unknown ids get a zero entry. It reaches disk only when a later reaction triggers a
        // save.
        return LOCAL_STATS.computeIfAbsent(pun.id(), k -> new StatsCache());
    }

    @Override
    public void asyncFetchStats(PunDataLoader.PunEntry pun) {
        // Local: no network fetch needed
        StatsCache s = getCached(pun);
        // Only the timestamp changes; nothing is read or written to disk.
        s.lastFetched = System.currentTimeMillis();
    }
}
