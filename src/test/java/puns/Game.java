package puns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import host.ExampleHost;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;

import puns.client.ClientEventHandler;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.network.IPunStats;
import puns.network.LocalPunStats;

/**
 * The mod booted once per test run by the example host, as a client, with the refresh key bound
 * to R (82) in its options; the game directory is the test run's working directory under target/.
 */
public final class Game {
    public static final IPunStats HANDLER_AT_BOOT;
    public static final IEventBus MOD_BUS;
    public static final ExampleHost HOST;

    static {
        reset();
        write("options.txt", "key_puns.key.refresh_pun_screen:82\n");
        write("config/puns-startup.toml", "[Debug]\nenableDebug = true\n\n# pure remote stats\nenableLocalStats = false\n");
        MOD_BUS = ExampleHost.boot(Dist.CLIENT);
        HANDLER_AT_BOOT = Puns.SERVER_PUN_STATS_HANDLER;
        HOST = new ExampleHost();
    }

    private Game() {}

    public static Path dir() {
        return FMLPaths.GAMEDIR.get();
    }

    /** Empties the game directory, sets the config back to its defaults and reloads the puns. */
    public static void reset() {
        Minecraft.getInstance().setScreen(null);
        deleteTree(dir().resolve("puns"));
        deleteTree(dir().resolve("config"));
        LocalPunStats.LOCAL_STATS.clear();
        Config.COMMON.enableDebug.set(false);
        Config.COMMON.enableOnline.set(true);
        Config.COMMON.onlyPuns.set(false);
        Config.COMMON.enableLocalStats.set(true);
        Config.COMMON.enablePunsBeforeTitle.set(true);
        ClientEventHandler.HAS_SHOWN_PUN_SCREEN = false;
        PunDataLoader.reloadPuns();
        if (MOD_BUS != null) MOD_BUS.post(new FMLClientSetupEvent());
    }

    public static void write(String path, String content) {
        try {
            Path file = dir().resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void deleteTree(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the action prints to standard output, where the host's chat and the mod's log go. */
    public static String stdout(Runnable action) {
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

    /** Lets the host run frames and ticks until the condition holds, by default at most ten seconds. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10_000);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                HOST.runFor(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
