/*
 * Checks that Puns.debugMessage, warnMessage and errorMessage, and the loader's reload log line,
 * print nothing to standard output while enableDebug is off, and once it is on print with level,
 * logger name and the exception's message.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import puns.config.Config;
import puns.data.PunDataLoader;

class DebugMessagesTest {
    private static void helpers() {
        Puns.debugMessage("a debug line");
        Puns.warnMessage("a warning");
        Puns.errorMessage("an error", new IllegalStateException("boom"));
    }

    @AfterEach
    void tearDown() {
        Game.reset();
    }

    @Test
    void enableDebugGatesTheHelperMessages() {
        // Game.reset sets enableDebug back to false, overriding the boot config that turned it on.
        Game.reset();
        assertEquals("", Game.stdout(DebugMessagesTest::helpers));
        assertTrue(!Game.stdout(PunDataLoader::reloadPuns).contains("Reloading all puns"));

        Config.COMMON.enableDebug.set(true);
        String log = Game.stdout(DebugMessagesTest::helpers);
        assertTrue(log.contains("DEBUG puns.Puns - a debug line") && log.contains("WARN puns.Puns - a warning")
                && log.contains("ERROR puns.Puns - an error") && log.contains("boom"), log);
        assertTrue(Game.stdout(PunDataLoader::reloadPuns).contains("DEBUG puns.Puns - Reloading all puns"));
    }
}
