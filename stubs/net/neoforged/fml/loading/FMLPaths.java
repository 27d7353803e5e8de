// Stand-in for the host (NeoForge): the game directory, which is the working directory of the run.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of("").toAbsolutePath();
    }
}
