// Stand-in for the host (Minecraft client): records what a frame draws, at positions after the pose matrix.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One drawn thing: "text" with its string or "blit" with its texture id, where and in what colour. */
    public record Drawn(String kind, String what, int x, int y, int color) {
        @Override
        public String toString() {
            return String.format("%s '%s' at %d,%d colour %08X", kind, what, x, y, color);
        }
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    public final List<Drawn> drawn = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    private void record(String kind, String what, int x, int y, int color) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        drawn.add(new Drawn(kind, what, Math.round(at.x), Math.round(at.y), color));
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", text, x, y, color);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record("text", text.text(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        record("text", text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void blit(String pipeline, ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {
        record("blit", texture.toString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", (x2 - x1) + "x" + (y2 - y1), x1, y1, color);
    }

    public void nextStratum() {
        // a new layer: later draws go above earlier ones, as they already do in the record
    }

    public void blurBeforeThisStratum() {
        drawn.add(new Drawn("blur", "layers below", 0, 0, 0));
    }
}
