// Stand-in for the host (Minecraft): packs an alpha and an RGB colour into one int.
package net.minecraft.util;

public class ARGB {
    public static int color(float alpha, int rgb) {
        return ((int) (alpha * 255) & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }
}
