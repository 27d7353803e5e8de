/*
 * Builds the mod's common configuration. A static initializer runs the Common constructor through
 * ModConfigSpec.Builder.configure, which gives both the object holding five boolean value handles
 * and the finished spec. Other code reads settings by calling get() on the handles in
 * Config.COMMON. Both fields are created once, when the class is first loaded.
 */
package puns.config;

import java.util.function.Function;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class Config {
    public static final Common COMMON;
    public static final ModConfigSpec SPEC;

    static {
        // configure calls Common::new with this builder and pairs the resulting instance with the
        // spec built from what it defined, so COMMON and SPEC describe the same entries.
        final Pair<Common, ModConfigSpec> specPair =
                new ModConfigSpec.Builder().configure(Common::new);
        COMMON = specPair.getLeft();
        SPEC = specPair.getRight();
    }

    public static class Common {
        public final ModConfigSpec.BooleanValue enableDebug;
        public final ModConfigSpec.BooleanValue enableOnline;
        public final ModConfigSpec.BooleanValue onlyPuns;
        public final ModConfigSpec.BooleanValue enableLocalStats;
        public final ModConfigSpec.BooleanValue enablePunsBeforeTitle;

        Common(ModConfigSpec.Builder innerBuilder) {
            // Prefixes each entry's translation key, e.g. "enableOnline" becomes
            // puns.config.common.enableOnline; the same name is passed to define, so the key and
            // the config path stay matched.
            Function<String, ModConfigSpec.Builder> builder = s -> innerBuilder.translation("puns.config.common." + s);

            // Only enableDebug sits inside the Debug section; the pop below returns to the top
            // level, where the other four entries are defined.
            innerBuilder.push("Debug");

            enableDebug = builder.apply("enableDebug")
                    .comment("If true, the mod will print detailed debug information to the log. " +
                            "Useful for troubleshooting or verifying server/client communication. " +
                            "Leave disabled for normal gameplay to avoid clutter in the logs.")
                    .define("enableDebug", false);

            innerBuilder.pop();

            // Together with enableLocalStats, which also defaults to true, this puts a fresh
            // config's server in hybrid stats mode.
            enableOnline = builder.apply("enableOnline")
                    .comment("Where all the fun is kept and distributed from. " +
                            "Enable communication with the external stats server. " +
                            "When true, reactions and pun statistics are sent to and fetched from " +
                            "the backend API. " +
                            "When false, stats are only being stored in memory, " +
                            "and there will be no network requests.")
                    .define("enableOnline", true);

            // Defaults to false, so a reaction leads to the title menu unless this is changed.
            onlyPuns = builder.apply("onlyPuns")
                    .comment("Controls what happens after reacting to a pun. " +
                            "If false, the game will proceed to the main title menu after a reaction. " +
                            "If true, the game will open another pun screen after a reaction instead, " +
                            "allowing continuous puns without returning to the menu.")
                    .define("onlyPuns", false);

            enableLocalStats = builder.apply("enableLocalStats")
                    .comment("Enable hybrid stats mode. " +
                            "When true (and forceLocalOnly is false), the server and clients will use the local stats database for custom puns, " +
                            "but still send reactions to the remote backend for puns that exactly match the authoritative remote dataset. " +
                            "This setting overrides enableOnline for custom puns, but allows remote syncing when a pun is recognized remotely.")
                    .define("enableLocalStats", true);

            enablePunsBeforeTitle = builder.apply("enablePunsBeforeTitle")
                    .comment("Show a pun screen before the main title menu. " +
                            "This lets players see and react to a pun immediately before entering the main menu (title screen). " +
                            "Disable if you prefer to go straight to the title menu without the very pleasant interruption.")
                    .define("enablePunsBeforeTitle", true);
        }
    }
}
