package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import puns.config.Config;
import puns.data.PunDataLoader;

class DebugMessagesTest {
    private static String logged(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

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
        Game.reset();
        assertEquals("", logged(DebugMessagesTest::helpers));
        assertTrue(!logged(PunDataLoader::reloadPuns).contains("Reloading all puns"));

        Config.COMMON.enableDebug.set(true);
        String log = logged(DebugMessagesTest::helpers);
        assertTrue(log.contains("DEBUG puns.Puns - a debug line") && log.contains("WARN puns.Puns - a warning")
                && log.contains("ERROR puns.Puns - an error") && log.contains("boom"), log);
        assertTrue(logged(PunDataLoader::reloadPuns).contains("DEBUG puns.Puns - Reloading all puns"));
    }
}
