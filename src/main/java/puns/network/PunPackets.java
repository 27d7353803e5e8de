/*
 * Defines the custom network payloads the mod exchanges, each a record with a Type built from
 * Puns.identifier and a StreamCodec that writes its fields to a FriendlyByteBuf and reads them
 * back in the same order. A shared PunEntry codec sends each pun as an int id followed by the
 * question and answer strings, and every payload that carries a pun reuses it. The two list
 * payloads put an int count before their entries. Payloads with the same field layout differ on
 * the wire only by their Type id.
 */
package puns.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import puns.Puns;
import puns.data.PunDataLoader.PunEntry;

public class PunPackets {

    /**
     * Encoder and decoder must keep the same field order: id as a 4-byte int, then question, then
     * answer as UTF strings. Reordering only one side would misalign every read that follows in
     * the buffer.
     */
    public static final StreamCodec<FriendlyByteBuf, PunEntry> PUN_ENTRY_CODEC = StreamCodec.of(
            (buf, pun) -> {
                buf.writeInt(pun.id());
                buf.writeUtf(pun.question());
                buf.writeUtf(pun.answer());
            },
            buf -> new PunEntry(
                    buf.readInt(),
                    buf.readUtf(),
                    buf.readUtf()
            )
    );

    /**
     * Carries a pun together with a reaction as a plain string; the codec accepts any string, so
     * mapping it to a known reaction is left to whoever handles the payload.
     */
    public record SendReactionPayload(PunEntry pun, String reaction) implements CustomPacketPayload {
        public static final Type<SendReactionPayload> TYPE = new Type<>(Puns.identifier("send_reaction"));
        public static final StreamCodec<FriendlyByteBuf, SendReactionPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    // The pun's fields come first, so the decoder must read PUN_ENTRY_CODEC before
                    // the reaction string.
                    PUN_ENTRY_CODEC.encode(buf, payload.pun());
                    buf.writeUtf(payload.reaction());
                },
                buf -> new SendReactionPayload(
                        PUN_ENTRY_CODEC.decode(buf),
                        buf.readUtf()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A stats request needs nothing but the pun itself.
     */
    public record FetchStatsPayload(PunEntry pun) implements CustomPacketPayload {
        public static final Type<FetchStatsPayload> TYPE = new Type<>(Puns.identifier("fetch_stats"));
        public static final StreamCodec<FriendlyByteBuf, FetchStatsPayload> CODEC = StreamCodec.of(
                (buf, payload) -> PUN_ENTRY_CODEC.encode(buf, payload.pun()),
                buf -> new FetchStatsPayload(PUN_ENTRY_CODEC.decode(buf))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries a pun's statistics as four ints after the pun, in the same order as the fields of
     * PunStats.StatsCache.
     */
    public record StatsResponsePayload(PunEntry pun, int positivePoints, int negativePoints, int approvalRating, int count) implements CustomPacketPayload {
        public static final Type<StatsResponsePayload> TYPE = new Type<>(Puns.identifier("stats_response"));
        public static final StreamCodec<FriendlyByteBuf, StatsResponsePayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    PUN_ENTRY_CODEC.encode(buf, payload.pun());
                    // This write order must match the readInt order in the decoder. All four
                    // values are ints, so a swap would not raise an error but would silently
                    // exchange the numbers.
                    buf.writeInt(payload.positivePoints());
                    buf.writeInt(payload.negativePoints());
                    buf.writeInt(payload.approvalRating());
                    buf.writeInt(payload.count());
                },
                buf -> new StatsResponsePayload(
                        PUN_ENTRY_CODEC.decode(buf),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Has the same wire format as FetchStatsPayload; only its Type tells the receiver which one
     * arrived.
     */
    public record OpenVoteScreenPayload(PunEntry pun) implements CustomPacketPayload {
        public static final Type<OpenVoteScreenPayload> TYPE = new Type<>(Puns.identifier("open_vote_screen"));
        public static final StreamCodec<FriendlyByteBuf, OpenVoteScreenPayload> CODEC = StreamCodec.of(
                (buf, payload) -> PUN_ENTRY_CODEC.encode(buf, payload.pun()),
                buf -> new OpenVoteScreenPayload(PUN_ENTRY_CODEC.decode(buf))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Written as an int count followed by that many encoded puns. For three puns that is the
     * 4-byte count and then three entries; an empty list writes a count of 0 and decodes to an
     * empty list.
     */
    public record SyncPunsPayload(List<PunEntry> puns) implements CustomPacketPayload {
        public static final Type<SyncPunsPayload> TYPE = new Type<>(Puns.identifier("sync_puns"));
        public static final StreamCodec<FriendlyByteBuf, SyncPunsPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeInt(payload.puns().size());
                    for (PunEntry pun : payload.puns()) PUN_ENTRY_CODEC.encode(buf, pun);
                },
                buf -> {
                    int size = buf.readInt();
                    // The count read from the buffer is used directly as the list's initial
                    // capacity and loop bound.
                    List<PunEntry> list = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) list.add(PUN_ENTRY_CODEC.decode(buf));
                    return new SyncPunsPayload(list);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
    /**
     * Uses the same count-then-entries layout as SyncPunsPayload, so the two are told apart only
     * by their Type id.
     */
    public record ListPunsPayload(List<PunEntry> puns) implements CustomPacketPayload {
        public static final Type<ListPunsPayload> TYPE = new Type<>(Puns.identifier("list_puns"));
        public static final StreamCodec<FriendlyByteBuf, ListPunsPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeInt(payload.puns().size());
                for (PunEntry pun : payload.puns()) PUN_ENTRY_CODEC.encode(buf, pun);
            },
            buf -> {
                int size = buf.readInt();
                List<PunEntry> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(PUN_ENTRY_CODEC.decode(buf));
                return new ListPunsPayload(list);
            }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends two flags, enableLocalStats first and enableOnline second; the decoder reads them back
     * in that order.
     */
    public record SyncConfigPayload(boolean enableLocalStats, boolean enableOnline) implements CustomPacketPayload {
        public static final Type<SyncConfigPayload> TYPE = new Type<>(Puns.identifier("sync_config"));
        public static final StreamCodec<FriendlyByteBuf, SyncConfigPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeBoolean(payload.enableLocalStats());
                    buf.writeBoolean(payload.enableOnline());
                },
                buf -> new SyncConfigPayload(
                        buf.readBoolean(),
                        buf.readBoolean()
                )
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
