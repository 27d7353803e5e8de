/*
 * Client-side entry points for server-driven actions: opening the vote screen for a pun and
 * adopting a server's stats settings. The stats handler is chosen by connection kind, and only
 * then are the given flags written into the common config.
 */
package puns.client;

import net.minecraft.client.Minecraft;

import puns.Puns;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.network.HybridPunStatsHandler;
import puns.network.NetworkedPunStats;

public class ClientPacketHandler {

    public static void openVoteScreen(PunDataLoader.PunEntry pun) {
        Minecraft.getInstance().setScreen(new PunVoteScreen(pun));
    }

    public static void applyServerConfig(boolean serverEnableLocalStats, boolean serverEnableOnline) {
        Minecraft mc = Minecraft.getInstance();

        // A missing connection or an in-memory one (integrated server) gets HybridPunStatsHandler,
        // and any other connection gets NetworkedPunStats. The instanceof checks keep an existing
        // handler of the right type instead of replacing it.
        if (mc.getConnection() == null || mc.getConnection().getConnection().isMemoryConnection()) {
            if (!(Puns.SERVER_PUN_STATS_HANDLER instanceof HybridPunStatsHandler)) {
                Puns.SERVER_PUN_STATS_HANDLER = new HybridPunStatsHandler();
                Puns.debugMessage("Singleplayer/LAN \u00e2\u2020\u2019 using direct HybridPunStatsHandler");
            }
        } else if (!(Puns.SERVER_PUN_STATS_HANDLER instanceof NetworkedPunStats)) {
            Puns.SERVER_PUN_STATS_HANDLER = new NetworkedPunStats();
            Puns.debugMessage("Remote server detected \u00e2\u2020\u2019 using NetworkedPunStats (packet-based)");
        }

        // These writes persist after the session, and onClientLoggedOut reads them to pick the
        // handler.
        Config.COMMON.enableLocalStats.set(serverEnableLocalStats);
        Config.COMMON.enableOnline.set(serverEnableOnline);
    }
}
