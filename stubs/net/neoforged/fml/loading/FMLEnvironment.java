// Stand-in for the host (NeoForge): tells which side the host started.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the host before the mod is constructed. */
    public static Dist dist = Dist.CLIENT;

    public static Dist getDist() {
        return dist;
    }
}
