// Stand-in for the host (NeoForge): the loaded mod; reads its config file and its translations.
package net.neoforged.fml;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
        Component.loadLanguage(modId);
    }

    /** Reads config/MODID-TYPE.toml in the game directory when it exists; otherwise defaults stand. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(FMLPaths.GAMEDIR.get().resolve("config/" + modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
