/*
 * Holds the shared pun lists and the logic that fills them. loadPuns takes authoritative puns from
 * a local puns.json if present, otherwise from an HTTP endpoint, and falls back to a JSON resource
 * bundled in the jar. It then appends puns from custom_puns.json with fresh ids and stores the
 * result in ACTIVE_PUNS. Custom puns are edited by rewriting that file and reloading. A list
 * received from the server goes into SYNCED_PUNS, which getPuns prefers. REMOTE_PUNS collects what
 * the endpoint returned, so matchesRemotePun can tell official puns from custom ones.
 */
package puns.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.neoforged.fml.loading.FMLPaths;

import puns.Puns;

public class PunDataLoader {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The puns.serverUrl system property replaces the default base address; "/puns" is appended in
     * either case.
     */
    public static final String JSON_DATA_URL = System.getProperty("puns.serverUrl", "http://203.0.113.10:5000/api") + "/puns";
    /**
     * Set only when loadPuns reaches the remote branch: true if the fetch returned puns and no
     * custom_puns.json exists. A local puns.json leaves it unchanged.
     */
    public static boolean USED_REMOTE_ONLY = false;

    // Local file with authoritative puns
    public static final File PUNS_FILE = FMLPaths.GAMEDIR.get().resolve("puns/puns.json").toFile();

    // File for local custom puns
    public static final File CUSTOM_FILE = FMLPaths.GAMEDIR.get().resolve("puns/custom_puns.json").toFile();

    public static List<PunEntry> REMOTE_PUNS = new ArrayList<>();
    public static List<PunEntry> ACTIVE_PUNS = new ArrayList<>();
    public static List<PunEntry> SYNCED_PUNS = new ArrayList<>();

    public record PunEntry(int id, String question, String answer) {}

    public static void reloadPuns() {
        Puns.debugMessage("Reloading all puns");
        // Clearing SYNCED_PUNS lets getPuns fall back to the freshly loaded ACTIVE_PUNS instead of
        // an old server list.
        REMOTE_PUNS.clear();
        ACTIVE_PUNS.clear();
        SYNCED_PUNS.clear();
        loadPuns();
    }

    public static boolean matchesRemotePun(PunEntry pun) {
        if (pun == null) {
            Puns.debugMessage("matchesRemotePun called with null PunEntry! Returning false.");
            return false;
        }

        if (REMOTE_PUNS == null || REMOTE_PUNS.isEmpty()) {
            Puns.debugMessage("No remote puns cached yet \u00e2\u20ac\u201c cannot verify punId=\"" + pun.id() + "\". Treating as custom/local.");
            return false;
        }

        // Record equality compares id, question and answer together, so a pun with the same text
        // as a remote one but a different id counts as custom.
        return REMOTE_PUNS.contains(pun);
    }

    public static void loadPuns() {
        List<PunEntry> authoritative = new ArrayList<>();
        List<PunEntry> custom = new ArrayList<>();

        // Load authoritative puns
        if (PUNS_FILE.exists()) {
            // Local authoritative puns.json exists -> use it ONLY
            loadLocalPuns(PUNS_FILE, authoritative);
            Puns.debugMessage("Loaded puns.json, size=" + authoritative.size());
        } else {
            // No local file -> try remote
            boolean loadedRemote = loadFromUrl(JSON_DATA_URL, authoritative);
            if (loadedRemote && !PUNS_FILE.exists() && !CUSTOM_FILE.exists()) {
                USED_REMOTE_ONLY = true;
            } else {
                USED_REMOTE_ONLY = false;
            }

            // An empty remote response counts as a failure; forceLoadBundled clears the list
            // first, so remote and bundled entries never mix.
            if (!loadedRemote || authoritative.isEmpty()) {
                // Remote failed -> fallback to bundled puns.json
                forceLoadBundled(authoritative);
                Puns.debugMessage("Using bundled puns.json, size=" + authoritative.size());
            } else {
                Puns.debugMessage("Using remote puns.json, size=" + authoritative.size());
            }
        }

        // Load custom puns (always)
        if (CUSTOM_FILE.exists()) {
            loadLocalPuns(CUSTOM_FILE, custom);
            Puns.debugMessage("Loaded custom_puns.json, size=" + custom.size());
        }

        // Merge: authoritative first, custom after, reindex IDs
        ACTIVE_PUNS = reindex(authoritative, custom);
    }

    /**
     * Authoritative entries keep their stored ids, and custom ones are numbered from the
     * authoritative count: 3 authoritative and 2 custom puns give the custom ones ids 3 and 4,
     * whatever ids custom_puns.json holds. A new list is returned, so holders of the previous
     * ACTIVE_PUNS keep its old contents.
     */
    public static List<PunEntry> reindex(List<PunEntry> authoritative, List<PunEntry> custom) {
        List<PunEntry> reindexed = new ArrayList<>(authoritative);
        int id = authoritative.size();
        for (PunEntry c : custom) {
            reindexed.add(new PunEntry(id++, c.question(), c.answer()));
        }
        return reindexed;
    }

    public static void addCustomPun(String question, String answer) {
        // With 5 active puns the new entry is saved with id 5, or above every stored id when one is
        // higher, so removeCustomPun never matches two entries. The loadPuns below renumbers it
        // in ACTIVE_PUNS anyway.
        int nextId = ACTIVE_PUNS.size();

        List<PunEntry> custom = new ArrayList<>();
        if (CUSTOM_FILE.exists()) loadLocalPuns(CUSTOM_FILE, custom);
        for (PunEntry c : custom) nextId = Math.max(nextId, c.id() + 1);
        PunEntry newPun = new PunEntry(nextId, question, answer);
        custom.add(newPun);
        saveLocalPuns(CUSTOM_FILE, custom);

        loadPuns();
        Puns.debugMessage("Added custom pun: " + question + " -> " + answer);
    }

    public static boolean removeCustomPun(int id) {
        List<PunEntry> custom = new ArrayList<>();
        if (CUSTOM_FILE.exists()) loadLocalPuns(CUSTOM_FILE, custom);

        // Matches the id saved in custom_puns.json, which can differ from that pun's id in
        // ACTIVE_PUNS after reindexing; the file is rewritten and the puns reloaded only when an
        // entry was removed.
        boolean removed = custom.removeIf(p -> p.id() == id);
        if (removed) {
            saveLocalPuns(CUSTOM_FILE, custom);
            loadPuns();
            Puns.debugMessage("Removed custom pun with ID: " + id);
        }

        return removed;
    }

    public static void receiveSyncedPuns(List<PunEntry> synced) {
        // A null or empty server list falls back to the locally loaded puns, copied into
        // SYNCED_PUNS so getPuns still finds a synced list.
        if (synced == null || synced.isEmpty()) {
            loadPuns();
            SYNCED_PUNS = new ArrayList<>(ACTIVE_PUNS);
            Puns.warnMessage("Received empty pun list from server, falling back; SYNCED_PUNS size=" + SYNCED_PUNS.size());
            return;
        }

        // Refilled in place rather than replaced, so existing references to ACTIVE_PUNS see the
        // server's puns too.
        ACTIVE_PUNS.clear();
        ACTIVE_PUNS.addAll(synced);
        SYNCED_PUNS = new ArrayList<>(synced);
        Puns.debugMessage("Received synced puns from server: " + SYNCED_PUNS.size());
    }

    public static PunEntry getPun(int id) {
        // Looks up by position: id 4 returns the fifth entry of the list getPuns picks, and any id
        // outside 0 to size-1 gives null.
        List<PunEntry> puns = getPuns();
        if (puns == null || puns.isEmpty()) {
            return null;
        }
        if (id < 0 || id >= puns.size()) {
            return null;
        }
        return puns.get(id);
    }

    public static List<PunEntry> getPuns() {
        // Synced puns win, then locally loaded ones. Only when both are empty does it load,
        // possibly waiting on the remote timeouts, and that branch returns a copy rather than the
        // live list.
        if (SYNCED_PUNS != null && !SYNCED_PUNS.isEmpty()) {
            return SYNCED_PUNS;
        } else if (ACTIVE_PUNS != null && !ACTIVE_PUNS.isEmpty()) {
            return ACTIVE_PUNS;
        } else {
            loadPuns(); // will fill ACTIVE_PUNS if possible
            return new ArrayList<>(ACTIVE_PUNS); // return even if still empty
        }
    }

    public static PunEntry getRandomPun(RandomSource random) {
        List<PunEntry> activePuns = getPuns();
        if (activePuns.isEmpty()) return null;
        // Each list position is equally likely.
        return activePuns.get(random.nextInt(activePuns.size()));
    }

    public static void forceLoadBundled(List<PunEntry> target) {
        // Any failure, such as a missing resource or malformed JSON, is logged rather than thrown,
        // so the caller may get an empty list.
        target.clear();
        try (InputStreamReader reader = new InputStreamReader(
                PunDataLoader.class.getResourceAsStream("/data/puns/puns/puns.json"),
                StandardCharsets.UTF_8)) {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            if (root != null && root.isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray()) {
                    PunEntry entry = GSON.fromJson(e, PunEntry.class);
                    if (entry != null) target.add(entry);
                }
            }
            Puns.debugMessage("Loaded bundled puns.json, size=" + target.size());
        } catch (Exception e) {
            Puns.LOGGER.error("Failed to load bundled puns.json!", e);
        }
    }

    public static boolean loadFromUrl(String url, List<PunEntry> target) {
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            // At most 2 seconds to connect and 3 seconds per read, so an unreachable endpoint only
            // delays loading.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(3000);

            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement root = GSON.fromJson(reader, JsonElement.class);
                // An empty body parses to null and returns before target is cleared.
                if (root == null) return false;

                target.clear();

                if (root.isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray()) {
                        PunEntry entry = GSON.fromJson(e, PunEntry.class);
                        if (entry != null) target.add(entry);
                    }
                }

                // Only a non-empty result counts as success and is added to REMOTE_PUNS; a root
                // that isn't an array leaves target empty and returns false.
                boolean hasContent = !target.isEmpty();

                if (hasContent) {
                    REMOTE_PUNS.addAll(target);
                }

                Puns.debugMessage("Loaded puns from remote URL: " + url + ", size=" + target.size());
                return hasContent;
            }
        } catch (Exception e) {
            // Network and parse errors both return false, which sends loadPuns to the bundled
            // resource.
            Puns.warnMessage("Failed to fetch puns from " + url, e);
            return false;
        }
    }

    public static void loadLocalPuns(File file, List<PunEntry> target) {
        target.clear();
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                // The TypeToken keeps the PunEntry element type, so Gson builds records instead of
                // generic maps.
                Type type = new TypeToken<List<PunEntry>>() {}.getType();
                List<PunEntry> loaded = GSON.fromJson(reader, type);
                if (loaded != null) target.addAll(loaded);
                Puns.debugMessage("Loaded " + file.getName() + ", size=" + target.size());
            } catch (IOException | JsonParseException e) {
                Puns.LOGGER.error("Failed to load " + file.getName(), e);
            }
        }
    }

    public static void saveLocalPuns(File file, List<PunEntry> puns) {
        try {
            // Creates the puns folder if needed; FileWriter then overwrites the whole file with
            // the given list.
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(puns, writer);
                Puns.debugMessage("Saved " + file.getName() + " to " + file.getPath());
            }
        } catch (IOException e) {
            Puns.LOGGER.error("Failed to save " + file.getName(), e);
        }
    }

    /**
     * Returns true even when no file existed. Either way puns.json is then absent, so the reload
     * takes the remote-then-bundled path.
     */
    public static boolean deleteAuthoritativeFile() {
        try {
            Path path = PUNS_FILE.toPath();
            if (Files.exists(path)) {
                Files.delete(path);
                Puns.debugMessage("Deleted puns.json at " + path);
            } else {
                Puns.debugMessage("No puns.json found to delete at " + path);
            }
            // Reload puns to re-sync from remote if needed
            reloadPuns();
            return true;
        } catch (IOException e) {
            Puns.LOGGER.error("Failed to delete puns.json", e);
            return false;
        }
    }

    public static boolean clearAuthoritativeFile() {
        try {
            Path path = PUNS_FILE.toPath();
            Files.createDirectories(path.getParent()); // make sure folder exists
            // Unlike deleting, an empty array keeps puns.json present. The reload then uses it
            // alone and skips both the remote fetch and the bundle, leaving only custom puns,
            // numbered from 0.
            Files.writeString(path, "[]", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            Puns.debugMessage("Cleared puns.json at " + path);
            reloadPuns();
            return true;
        } catch (IOException e) {
            Puns.LOGGER.error("Failed to clear puns.json", e);
            return false;
        }
    }

    public static boolean clearAllCustomPuns() {
        try {
            Files.createDirectories(CUSTOM_FILE.toPath().getParent()); // ensure folder exists
            // The emptied custom file still exists, so after this reload USED_REMOTE_ONLY stays
            // false even if the authoritative puns come from the endpoint.
            Files.writeString(CUSTOM_FILE.toPath(), "[]", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            Puns.debugMessage("Cleared all custom puns at " + CUSTOM_FILE.getPath());
            reloadPuns();
            return true;
        } catch (IOException e) {
            Puns.LOGGER.error("Failed to clear custom_puns.json", e);
            return false;
        }
    }
}
