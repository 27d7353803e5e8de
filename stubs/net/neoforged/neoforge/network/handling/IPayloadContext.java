// Stand-in for the host (NeoForge network): what a payload handler knows of its arrival.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the sender on the server, the local player on a client. */
    Player player();
}
