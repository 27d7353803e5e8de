// Stand-in for the host (Minecraft input): key codes as the game's window library numbers them.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;

    public enum Type { KEYSYM }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }
    }
}
