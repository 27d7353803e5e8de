/*
 * Client-side event wiring that picks the stats handler from config at setup and again at logout,
 * clears synced puns on logout, and registers a key mapping. It swaps the first title screen for
 * the pun intro screen while HAS_SHOWN_PUN_SCREEN is false. On login it defers to
 * ClientPacketHandler on the client thread, which then picks the handler by connection type
 * instead.
 */
package puns.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collections;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import puns.Puns;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.network.HybridPunStatsHandler;
import puns.network.LocalPunStats;
import puns.network.PunStats;

public class ClientEventHandler {

    /**
     * Bound by default to Escape with a UNIVERSAL conflict context, so it does not defer to other
     * bindings by screen context.
     */
    public static final KeyMapping REFRESH_PUN_SCREEN = new KeyMapping("puns.key.refresh_pun_screen", KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, InputConstants.KEY_ESCAPE, KeyMapping.Category.MISC);
    public static boolean HAS_SHOWN_PUN_SCREEN = false;
    public static boolean DRAW_SCREEN = false;

    /**
     * modBus carries lifecycle and key-registration events, and bus carries the screen and
     * connection events.
     */
    public static void init(IEventBus modBus, IEventBus bus) {
        modBus.addListener(ClientEventHandler::onClientSetup);
        modBus.addListener(ClientEventHandler::onRegisterKeyMappings);
        bus.addListener(ClientEventHandler::onScreenOpen);
        bus.addListener(ClientEventHandler::onClientLoggedOut);
        bus.addListener(ClientEventHandler::onClientLoggingIn);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // With online off the handler is LocalPunStats, with online and local stats it is
        // HybridPunStatsHandler, and otherwise it is PunStats.
        if (!Config.COMMON.enableOnline.get()) {
            Puns.SERVER_PUN_STATS_HANDLER = new LocalPunStats();
            Puns.debugMessage("Client config: enableOnline=false --> using LocalPunStats (global default)");
        } else if (Config.COMMON.enableLocalStats.get()) {
            Puns.SERVER_PUN_STATS_HANDLER = new HybridPunStatsHandler();
            Puns.debugMessage("Client config: hybrid mode --> using HybridPunStatsHandler (global default)");
        } else {
            Puns.SERVER_PUN_STATS_HANDLER = new PunStats();
            Puns.debugMessage("Client config: pure remote --> using PunStats (global default)");
        }
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(REFRESH_PUN_SCREEN);
    }

    public static void onScreenOpen(ScreenEvent.Opening event) {
        // The title screen is replaced only when the config allows it and the flag is still false;
        // the original screen is passed in.
        if (Config.COMMON.enablePunsBeforeTitle.get() && !HAS_SHOWN_PUN_SCREEN && event.getScreen() instanceof TitleScreen) {
            event.setNewScreen(new PunIntroScreen(event.getScreen()));
        }
    }

    public static void onClientLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // An empty list drops the puns the server synced during the session.
        PunDataLoader.receiveSyncedPuns(Collections.emptyList());
        // This repeats the setup choice but reads the config as it is now, which applyServerConfig
        // may have overwritten during the session.
        if (!Config.COMMON.enableOnline.get()) {
            Puns.SERVER_PUN_STATS_HANDLER = new LocalPunStats();
        } else if (Config.COMMON.enableLocalStats.get()) {
            Puns.SERVER_PUN_STATS_HANDLER = new HybridPunStatsHandler();
        } else {
            Puns.SERVER_PUN_STATS_HANDLER = new PunStats();
        }
        Puns.debugMessage("Client disconnected --> reverted to client config stats handler");
    }

    public static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // execute schedules the work on the client thread. The current client config values are
        // passed, so the set calls write back the same values while the handler is chosen by
        // connection type.
        Minecraft.getInstance().execute(() ->
                ClientPacketHandler.applyServerConfig(Config.COMMON.enableLocalStats.get(), Config.COMMON.enableOnline.get())
        );
    }
}
