/*
 * Registers two server listeners on the given bus. At server start it picks the stats handler from
 * two config flags and loads the pun list. At each player login it sends that list and the same
 * two flags to the client. The handler goes into Puns.SERVER_PUN_STATS_HANDLER and the list into
 * PunDataLoader.ACTIVE_PUNS.
 */
package puns.common;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import puns.Puns;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.network.HybridPunStatsHandler;
import puns.network.LocalPunStats;
import puns.network.PunPackets;
import puns.network.PunStats;

public class ServerEventHandler {

    /**
     * Neither handler runs until this method has added it to the bus.
     */
    public static void init(IEventBus bus) {
        bus.addListener(ServerEventHandler::onServerStarting);
        bus.addListener(ServerEventHandler::onPlayerLoggedIn);
    }

    public static void onServerStarting(ServerStartingEvent event) {
        // enableOnline is checked first, so when it is false the local handler is used whatever
        // enableLocalStats says; hybrid mode needs both flags true.
        if (!Config.COMMON.enableOnline.get()) {
            Puns.SERVER_PUN_STATS_HANDLER = new LocalPunStats();
            Puns.debugMessage("Online stats disabled in config --> using local-only stats");
        } else {
            if (Config.COMMON.enableLocalStats.get()) {
                Puns.SERVER_PUN_STATS_HANDLER = new HybridPunStatsHandler();
                Puns.debugMessage("Hybrid stats mode enabled: remote for official puns, local for custom");
            } else {
                Puns.SERVER_PUN_STATS_HANDLER = new PunStats();
                Puns.debugMessage("Pure remote stats mode: all reactions sent to central server");
            }
        }

        PunDataLoader.loadPuns();
        Puns.debugMessage("Server active puns count: " + PunDataLoader.ACTIVE_PUNS.size());
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        ServerPlayer player = (ServerPlayer) event.getEntity();
        player.connection.send(new ClientboundCustomPayloadPacket(new PunPackets.SyncPunsPayload(PunDataLoader.ACTIVE_PUNS)));
        // The flags are read again at each login, so a later config change reaches clients even
        // though the handler chosen at server start stays in place.
        player.connection.send(new ClientboundCustomPayloadPacket(new PunPackets.SyncConfigPayload(Config.COMMON.enableLocalStats.get(), Config.COMMON.enableOnline.get())));
    }
}
