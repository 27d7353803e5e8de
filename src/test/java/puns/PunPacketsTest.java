/*
 * Checks that every network payload codec, and the codec for a single pun entry, gives back an
 * equal value after a trip through bytes. assertRoundTrip encodes into one buffer, copies the
 * written bytes into a fresh buffer and decodes from that, so equality relies on the payload
 * records comparing by content.
 */
package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import puns.data.PunDataLoader.PunEntry;
import puns.network.PunPackets;

class PunPacketsTest {
    /**
     * Escaped quotes, accented letters and a dash check that question and answer text survives the
     * byte encoding unchanged.
     */
    private static final PunEntry PUN = new PunEntry(7, "Why \"so\" serious?", "Ünïcode – answer");

    private static <T> void assertRoundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        codec.encode(out, payload);
        assertEquals(payload, codec.decode(new FriendlyByteBuf(out.toByteArray())));
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        List<PunEntry> list = List.of(PUN, new PunEntry(8, "", ""));
        assertRoundTrip(PunPackets.PUN_ENTRY_CODEC, PUN);
        assertRoundTrip(PunPackets.SendReactionPayload.CODEC, new PunPackets.SendReactionPayload(PUN, "ROLLING"));
        assertRoundTrip(PunPackets.FetchStatsPayload.CODEC, new PunPackets.FetchStatsPayload(PUN));
        // The -2 checks that a negative number survives the encoding.
        assertRoundTrip(PunPackets.StatsResponsePayload.CODEC, new PunPackets.StatsResponsePayload(PUN, 5, -2, 71, 3));
        assertRoundTrip(PunPackets.OpenVoteScreenPayload.CODEC, new PunPackets.OpenVoteScreenPayload(PUN));
        assertRoundTrip(PunPackets.SyncPunsPayload.CODEC, new PunPackets.SyncPunsPayload(list));
        // An empty list checks that zero entries still decode.
        assertRoundTrip(PunPackets.SyncPunsPayload.CODEC, new PunPackets.SyncPunsPayload(List.of()));
        assertRoundTrip(PunPackets.ListPunsPayload.CODEC, new PunPackets.ListPunsPayload(list));
        assertRoundTrip(PunPackets.SyncConfigPayload.CODEC, new PunPackets.SyncConfigPayload(true, false));
        assertRoundTrip(PunPackets.SyncConfigPayload.CODEC, new PunPackets.SyncConfigPayload(false, true));
    }
}
