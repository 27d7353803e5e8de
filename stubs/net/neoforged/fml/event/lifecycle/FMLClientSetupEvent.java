// Stand-in for the host (NeoForge): posted on the mod bus once a client has started.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {}
