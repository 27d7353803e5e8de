/*
 * Checks where PunDataLoader takes its active puns from. A puns.json file, when present, is used
 * alone, even when empty or malformed, and both of those give no puns; without it the twelve
 * bundled puns load with ids 0 to 11. Custom puns are appended after either list and renumbered
 * from its end, and adding or removing one rewrites the custom file. A list synced from a server
 * replaces what getPuns returns until an empty list arrives. Every test starts from Game.reset,
 * which empties the game directory and reloads.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.util.RandomSource;

import puns.data.PunDataLoader;
import puns.data.PunDataLoader.PunEntry;

class PunDataLoaderTest {
    private static final String LOCAL = "[{\"id\":0,\"question\":\"Local q0\",\"answer\":\"a0\"},{\"id\":1,\"question\":\"Local q1\",\"answer\":\"a1\"}]";

    @BeforeEach
    void setUp() {
        Game.reset();
    }

    @Test
    void bundledListWhenNoLocalFileAndNoBackend() {
        // With no files and no remote puns taken, the active list equals the bundled list.
        PunDataLoader.loadPuns();
        List<PunEntry> bundled = new ArrayList<>();
        PunDataLoader.forceLoadBundled(bundled);
        assertEquals(12, bundled.size());
        assertEquals(bundled, PunDataLoader.ACTIVE_PUNS);
        for (int i = 0; i < bundled.size(); i++) assertEquals(i, bundled.get(i).id());
        assertFalse(PunDataLoader.USED_REMOTE_ONLY);
        assertTrue(PunDataLoader.REMOTE_PUNS.isEmpty());
        assertEquals(bundled.get(3), PunDataLoader.getPun(3));
        // Ids outside 0 to 11 give null on either side.
        assertNull(PunDataLoader.getPun(12));
        assertNull(PunDataLoader.getPun(-1));
        assertTrue(bundled.contains(PunDataLoader.getRandomPun(RandomSource.create())));
    }

    @Test
    void localPunsFileIsUsedAlone() {
        Game.write("puns/puns.json", LOCAL);
        PunDataLoader.loadPuns();
        assertEquals(List.of(new PunEntry(0, "Local q0", "a0"), new PunEntry(1, "Local q1", "a1")), PunDataLoader.ACTIVE_PUNS);
    }

    @Test
    void emptyLocalFileGivesNoPuns() {
        // Clearing writes an empty puns.json, which wins over the bundled list.
        PunDataLoader.clearAuthoritativeFile();
        assertTrue(PunDataLoader.ACTIVE_PUNS.isEmpty());
        // With no puns a random pick gives null.
        assertNull(PunDataLoader.getRandomPun(RandomSource.create()));
        PunDataLoader.deleteAuthoritativeFile();
        assertEquals(12, PunDataLoader.ACTIVE_PUNS.size());
    }

    @Test
    void malformedLocalFileIsLoggedAndGivesNoPuns() {
        Game.write("puns/puns.json", "[{\"id\":0,");
        PunDataLoader.loadPuns();
        // The parse failure leaves an empty list rather than falling back to the bundled one.
        assertTrue(PunDataLoader.ACTIVE_PUNS.isEmpty());
    }

    @Test
    void customPunsAreMergedAfterAndRenumbered() {
        Game.write("puns/puns.json", LOCAL);
        Game.write("puns/custom_puns.json", "[{\"id\":40,\"question\":\"Custom q\",\"answer\":\"ca\"},{\"id\":41,\"question\":\"Custom r\",\"answer\":\"cb\"}]");
        PunDataLoader.loadPuns();
        assertEquals(4, PunDataLoader.ACTIVE_PUNS.size());
        // The stored ids 40 and 41 become 2 and 3, following the two local puns.
        assertEquals(new PunEntry(2, "Custom q", "ca"), PunDataLoader.ACTIVE_PUNS.get(2));
        assertEquals(new PunEntry(3, "Custom r", "cb"), PunDataLoader.ACTIVE_PUNS.get(3));
    }

    @Test
    void addAndRemoveCustomPun() throws Exception {
        PunDataLoader.addCustomPun("Added q", "added a");
        assertEquals(new PunEntry(12, "Added q", "added a"), PunDataLoader.ACTIVE_PUNS.get(12));
        assertTrue(java.nio.file.Files.readString(PunDataLoader.CUSTOM_FILE.toPath()).contains("Added q"));

        // No custom pun has id 99.
        assertFalse(PunDataLoader.removeCustomPun(99));
        assertTrue(PunDataLoader.removeCustomPun(12));
        assertEquals(12, PunDataLoader.ACTIVE_PUNS.size());
        assertFalse(java.nio.file.Files.readString(PunDataLoader.CUSTOM_FILE.toPath()).contains("Added q"));

        PunDataLoader.addCustomPun("First", "1");
        PunDataLoader.addCustomPun("Second", "2");
        assertTrue(PunDataLoader.removeCustomPun(12));
        PunDataLoader.addCustomPun("Third", "3");
        // After 12 was removed, Second still answers to id 13 for removal while the active list
        // shows it at 12, so this removes Second and leaves Third at position 12.
        assertTrue(PunDataLoader.removeCustomPun(13));
        assertEquals("Third", PunDataLoader.ACTIVE_PUNS.get(12).question());
        assertTrue(PunDataLoader.clearAllCustomPuns());
        assertEquals(12, PunDataLoader.ACTIVE_PUNS.size());
    }

    @Test
    void syncedListWinsUntilAnEmptyOneComes() {
        List<PunEntry> server = List.of(new PunEntry(0, "Server q", "sa"));
        PunDataLoader.receiveSyncedPuns(server);
        assertEquals(server, PunDataLoader.getPuns());
        PunDataLoader.receiveSyncedPuns(List.of());
        // An empty synced list drops the override and brings back the twelve bundled puns.
        assertEquals(12, PunDataLoader.getPuns().size());
    }
}
