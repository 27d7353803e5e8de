/*
 * Mod entry point that registers the startup config, loads pun data, and wires the command,
 * client, network and server listeners onto the mod and game event buses. It also provides shared
 * helpers for resource locations, packed colors and debug-gated logging. SERVER_PUN_STATS_HANDLER
 * is a mutable static that the client handlers replace depending on config and connection type, so
 * readers should fetch it each time rather than cache it.
 */
package puns;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import puns.client.ClientEventHandler;
import puns.common.PunCommand;
import puns.common.ServerEventHandler;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.network.IPunStats;
import puns.network.PacketHandler;

@Mod("puns")
public class Puns {

    public static final String MOD_ID = "puns";
    public static final String MOD_NAME = "Puns";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Reassigned by ClientEventHandler and ClientPacketHandler, so it can change at client setup,
     * login and logout.
     */
    public static IPunStats SERVER_PUN_STATS_HANDLER;

    public Puns(ModContainer mod, IEventBus bus) {
        mod.registerConfig(ModConfig.Type.STARTUP, Config.SPEC);
        PunDataLoader.loadPuns();
        IEventBus eventBus = NeoForge.EVENT_BUS;
        eventBus.addListener(PunCommand::onRegisterCommands);
        // getDist() tells the physical side; client-only handlers are registered there
        if (FMLEnvironment.getDist().isClient()) {
            ClientEventHandler.init(bus, eventBus);
        }
        // PacketHandler receives the mod bus, while the command and server handlers go on the game
        // bus.
        PacketHandler.init(bus);
        ServerEventHandler.init(eventBus);
        LOGGER.info("Loaded!");
    }

    public static ResourceLocation identifier(String name) {
        return resourceLocation(MOD_ID, name);
    }

    public static ResourceLocation resourceLocation(String name) {
        return ResourceLocation.parse(name);
    }

    public static ResourceLocation resourceLocation(String domain, String path) {
        return ResourceLocation.fromNamespaceAndPath(domain, path);
    }

    /**
     * Expects each component in 0..1; each is scaled by 255 and truncated, then packed as ARGB,
     * e.g. (1, 0, 0, 1) gives 255 in the alpha and red bytes, and 0.5 gives 127.
     */
    public static int rgbaToInt(float r, float g, float b, float a) {
        int ri = (int) (r * 255);
        int gi = (int) (g * 255);
        int bi = (int) (b * 255);
        int ai = (int) (a * 255);
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    /**
     * These log helpers emit only while enableDebug is true, so even errors are dropped when it is
     * off.
     */
    public static void debugMessage(String message) {
        if (Config.COMMON.enableDebug.get()) LOGGER.debug(message);
    }

    public static void warnMessage(String message) {
        if (Config.COMMON.enableDebug.get()) LOGGER.warn(message);
    }

    public static void warnMessage(String message, Exception e) {
        if (Config.COMMON.enableDebug.get()) LOGGER.warn(message, e);
    }

    public static void errorMessage(String message, Exception e) {
        if (Config.COMMON.enableDebug.get()) LOGGER.error(message, e);
    }
}
