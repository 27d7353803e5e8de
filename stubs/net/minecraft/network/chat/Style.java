// Stand-in for the host (Minecraft chat): colour, bold and italic of a text.
package net.minecraft.network.chat;

public record Style(TextColor color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(boolean bold) {
        return new Style(color, bold, italic);
    }

    public Style withItalic(boolean italic) {
        return new Style(color, bold, italic);
    }
}
