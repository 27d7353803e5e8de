/*
 * Registers payload handlers for protocol version "1" when the bus posts the registration event.
 * Client-bound handlers apply the server's config, store stats replies in NetworkedPunStats'
 * cache, receive synced or listed puns and open the vote screen. Server-bound handlers apply
 * reactions and answer stats queries through the server's stats handler. Together they form a
 * round trip: the client sends a reaction or a fetch, the server replies with a stats response for
 * the same pun, and the client caches it.
 */
package puns.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import puns.Puns;
import puns.client.ClientPacketHandler;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.data.ReactionType;

public class PacketHandler {

    /**
     * Must be called on the bus that posts RegisterPayloadHandlersEvent, before that event fires,
     * or no payloads get registered.
     */
    public static void init(IEventBus bus) {
        bus.addListener(PacketHandler::registerPayloads);
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar("1");

        // --- Client-bound config sync ---
        registrar.playToClient(
            PunPackets.SyncConfigPayload.TYPE,
            PunPackets.SyncConfigPayload.CODEC,
            (PunPackets.SyncConfigPayload payload, IPayloadContext context) -> {
                // Apply config on client
                ClientPacketHandler.applyServerConfig(payload.enableLocalStats(), payload.enableOnline());

                // Update COMMON config as server indicates
                Config.COMMON.enableOnline.set(payload.enableOnline());
                // Overwrites the client's common config with the server's flags, so the hybrid
                // handler's routing follows the server.
                Config.COMMON.enableLocalStats.set(payload.enableLocalStats());

                Puns.debugMessage(
                    "Server config applied: enableOnline=" + payload.enableOnline() +
                    ", enableLocalStats=" + payload.enableLocalStats()
                );
            }
        );

        registrar.playToClient(
            PunPackets.StatsResponsePayload.TYPE,
            PunPackets.StatsResponsePayload.CODEC,
            (PunPackets.StatsResponsePayload payload, IPayloadContext context) -> {
                // Replaces the cached entry and resets its TTL, which stops further fetches for 10
                // seconds.
                NetworkedPunStats.updateCacheFromResponse(
                    payload.pun(),
                    payload.positivePoints(),
                    payload.negativePoints(),
                    payload.approvalRating(),
                    payload.count()
                );
            }
        );

        // --- Server-bound reaction handling ---
        registrar.playToServer(
            PunPackets.SendReactionPayload.TYPE,
            PunPackets.SendReactionPayload.CODEC,
            (PunPackets.SendReactionPayload payload, IPayloadContext context) -> {
                // On the server this is the sending player, cast below to reach its connection for
                // the reply.
                Player player = context.player();
                // Without a server stats handler the payload is ignored, and the client gets no
                // reply.
                if (Puns.SERVER_PUN_STATS_HANDLER == null) return;

                try {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // ReactionType constant. That is caught below, so nothing is applied and no
                    // reply is sent.
                    ReactionType rt = ReactionType.valueOf(payload.reaction());

                    // Apply reaction
                    Puns.SERVER_PUN_STATS_HANDLER.addReaction(payload.pun(), rt);

                    // Build and send updated stats back to client
                    int pos = Puns.SERVER_PUN_STATS_HANDLER.getPositivePoints(payload.pun());
                    // The stats are read after addReaction, so the reply already includes this
                    // reaction.
                    int neg = Puns.SERVER_PUN_STATS_HANDLER.getNegativePoints(payload.pun());
                    int app = Puns.SERVER_PUN_STATS_HANDLER.getApprovalRating(payload.pun());
                    int cnt = Puns.SERVER_PUN_STATS_HANDLER.getStatsCount(payload.pun());

                    ((ServerPlayer) player).connection.send(
                        new ClientboundCustomPayloadPacket(
                            new PunPackets.StatsResponsePayload(payload.pun(), pos, neg, app, cnt)
                        )
                    );
                } catch (IllegalArgumentException e) {
                    // Logs the sender's name and the raw reaction string.
                    Puns.LOGGER.warn("Invalid reaction from " + player.getName().getString() + ": " + payload.reaction());
                }
            }
        );

        registrar.playToServer(
            PunPackets.FetchStatsPayload.TYPE,
            PunPackets.FetchStatsPayload.CODEC,
            (PunPackets.FetchStatsPayload payload, IPayloadContext context) -> {
                // Read-only counterpart to the reaction handler: it replies with the current stats
                // for the pun.
                Player player = context.player();
                // As above, no handler means no reply, and the client keeps its cached values.
                if (Puns.SERVER_PUN_STATS_HANDLER == null) return;

                int pos = Puns.SERVER_PUN_STATS_HANDLER.getPositivePoints(payload.pun());
                int neg = Puns.SERVER_PUN_STATS_HANDLER.getNegativePoints(payload.pun());
                int app = Puns.SERVER_PUN_STATS_HANDLER.getApprovalRating(payload.pun());
                int cnt = Puns.SERVER_PUN_STATS_HANDLER.getStatsCount(payload.pun());

                ((ServerPlayer) player).connection.send(
                    new ClientboundCustomPayloadPacket(
                        new PunPackets.StatsResponsePayload(payload.pun(), pos, neg, app, cnt)
                    )
                );
            }
        );

        // --- Puns synchronization (server -> client) ---
        registrar.playToClient(
            PunPackets.SyncPunsPayload.TYPE,
            PunPackets.SyncPunsPayload.CODEC,
            (PunPackets.SyncPunsPayload payload, IPayloadContext context) -> PunDataLoader.receiveSyncedPuns(payload.puns())
        );

        // Writes every pun to the client log, then tells the player in chat; false means chat
        // rather than the action bar.
        registrar.playToClient(
            PunPackets.ListPunsPayload.TYPE,
            PunPackets.ListPunsPayload.CODEC,
            (PunPackets.ListPunsPayload payload, IPayloadContext context) -> {
                Puns.LOGGER.info("Client Active Puns (" + payload.puns().size() + ")");
                for (PunDataLoader.PunEntry entry : payload.puns()) {
                    Puns.LOGGER.info("[ID: " + entry.id() + "] " + entry.question() + " -> " + entry.answer());
                }
                context.player().displayClientMessage(
                    Component.literal("List of " + payload.puns().size() + " puns has been printed to your game log."),
                    false
                );
            }
        );

        // Opens the vote screen for the pun the server picked.
        registrar.playToClient(
            PunPackets.OpenVoteScreenPayload.TYPE,
            PunPackets.OpenVoteScreenPayload.CODEC,
            (PunPackets.OpenVoteScreenPayload payload, IPayloadContext context) ->
                ClientPacketHandler.openVoteScreen(payload.pun())
        );
    }
}
