/*
 * Checks what the mod sets up: its network payloads, its command tree, the stats handler chosen at
 * client setup and at server start, and the intro screen shown in place of the title screen.
 * Handler choice follows two config flags in the same way on both sides: online and local stats
 * together give HybridPunStatsHandler, online alone gives PunStats, and local stats alone give
 * LocalPunStats. Tests change the flags and then post FMLClientSetupEvent or start a new server,
 * since the handler in Puns.SERVER_PUN_STATS_HANDLER is chosen only at those points. setUp resets
 * config to its defaults, and with them the shown-screen flag, before each test.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ExampleHost;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import puns.client.PunIntroScreen;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.network.HybridPunStatsHandler;
import puns.network.LocalPunStats;
import puns.network.PunStats;

class ModStartTest {
    @BeforeEach
    void setUp() {
        Game.reset();
    }

    private static Set<String> paths(Set<ResourceLocation> ids) {
        return ids.stream().map(ResourceLocation::path).collect(Collectors.toSet());
    }

    @Test
    void modRegistersPayloadsCommandsAndReadsItsConfigFile() {
        // config/puns-startup.toml said enableLocalStats = false, so client setup chose pure remote stats
        assertInstanceOf(PunStats.class, Game.HANDLER_AT_BOOT);
        assertEquals(Set.of("sync_config", "stats_response", "sync_puns", "list_puns", "open_vote_screen"), paths(PayloadRegistrar.TO_CLIENT.keySet()));
        assertEquals(Set.of("send_reaction", "fetch_stats"), paths(PayloadRegistrar.TO_SERVER.keySet()));
        MinecraftServer server = ExampleHost.startServer();
        // The console's source passes every permission check, so all nine subcommands are
        // suggested.
        assertEquals(List.of("send", "vote", "add", "remove", "reload", "list", "deleteFile", "clearFile", "clearCustom"),
                server.getDispatcher().getCompletionSuggestions("puns ", server.createCommandSourceStack()));
    }

    @Test
    void clientSetupPicksTheHandlerTheConfigNames() {
        // After reset both flags are true.
        Game.MOD_BUS.post(new FMLClientSetupEvent());
        assertInstanceOf(HybridPunStatsHandler.class, Puns.SERVER_PUN_STATS_HANDLER);
        Config.COMMON.enableLocalStats.set(false);
        Game.MOD_BUS.post(new FMLClientSetupEvent());
        assertInstanceOf(PunStats.class, Puns.SERVER_PUN_STATS_HANDLER);
        Config.COMMON.enableOnline.set(false);
        Config.COMMON.enableLocalStats.set(true);
        Game.MOD_BUS.post(new FMLClientSetupEvent());
        assertInstanceOf(LocalPunStats.class, Puns.SERVER_PUN_STATS_HANDLER);
    }

    @Test
    void serverStartPicksItsHandlerFromOnlineThenLocalStats() {
        ExampleHost.startServer();
        assertInstanceOf(HybridPunStatsHandler.class, Puns.SERVER_PUN_STATS_HANDLER);
        Config.COMMON.enableLocalStats.set(false);
        ExampleHost.startServer();
        assertInstanceOf(PunStats.class, Puns.SERVER_PUN_STATS_HANDLER);
        Config.COMMON.enableOnline.set(false);
        Config.COMMON.enableLocalStats.set(true);
        ExampleHost.startServer();
        assertInstanceOf(LocalPunStats.class, Puns.SERVER_PUN_STATS_HANDLER);
    }

    @Test
    void punScreenTakesThePlaceOfTheTitleScreenOnce() {
        TitleScreen title = new TitleScreen();
        Game.HOST.mc.setScreen(title);
        PunIntroScreen intro = assertInstanceOf(PunIntroScreen.class, Game.HOST.mc.screen);
        // The intro keeps the title screen as its parent.
        assertSame(title, intro.getParent());
        assertTrue(PunDataLoader.ACTIVE_PUNS.contains(intro.pun));
        // The screen has already been shown once, so the title screen now stays.
        Game.HOST.mc.setScreen(title);
        assertSame(title, Game.HOST.mc.screen);

        // Reset clears the shown flag; the config switch alone then keeps the intro away.
        Game.reset();
        Config.COMMON.enablePunsBeforeTitle.set(false);
        Game.HOST.mc.setScreen(title);
        assertSame(title, Game.HOST.mc.screen);
    }
}
