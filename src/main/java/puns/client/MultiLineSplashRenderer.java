/*
 * Draws several text lines as the title-screen splash, tilted and pulsing like the stock splash,
 * and scales the block to fit its widest line. Each line is placed by the chosen alignment
 * relative to that widest line.
 */
package puns.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.util.ARGB;

public class MultiLineSplashRenderer extends SplashRenderer {

    private final List<String> lines;
    private final Alignment alignment;

    public enum Alignment {LEFT, CENTER, RIGHT}

    public MultiLineSplashRenderer(List<String> lines, Alignment alignment) {
        // The parent receives the first line, or an empty string when there are no lines.
        super(lines.isEmpty() ? "" : lines.get(0));
        this.lines = lines;
        this.alignment = alignment;
    }

    public List<String> getLines() {
        return lines;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int width, Font font, float fade) {
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(width / 2f + 123, 69);
        guiGraphics.pose().rotate((float) Math.toRadians(-20.0));

        // A sine with a one-second period shrinks the base scale between 1.8 and 1.7.
        float scale = 1.8f - Math.abs((float) Math.sin((System.currentTimeMillis() % 1000L) / 1000f * (Math.PI * 2)) * 0.1f);
        int maxWidth = lines.stream().mapToInt(font::width).max().orElse(32);
        // Fit to width: a 68-pixel-wide widest line gives 1.8 × 100 / 100 = 1.8, and 168 gives
        // 0.9. With no lines, orElse(32) gives 100 / 64.
        scale = scale * 100f / (maxWidth + 32);
        guiGraphics.pose().scale(scale, scale);

        int lineHeight = font.lineHeight;
        // Centers the block vertically: 3 lines of height 9 give -(27) / 2 = -13 with integer
        // division.
        int startY = -(lines.size() * lineHeight) / 2;

        // fade becomes the alpha, and OR-ing 0xFFFF00 at each draw forces full red and green.
        int color = ARGB.color(fade, -256);

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int y = startY + i * lineHeight;

            switch (alignment) {
                // LEFT starts at the widest line's left edge and RIGHT ends at its right edge, so
                // every line shares those edges.
                case LEFT -> guiGraphics.drawString(font, line, -maxWidth / 2, y, 0xFFFF00 | color, false);
                case CENTER -> guiGraphics.drawCenteredString(font, line, 0, y, 0xFFFF00 | color);
                case RIGHT ->
                        guiGraphics.drawString(font, line, (maxWidth / 2) - font.width(line), y, 0xFFFF00 | color, false);
            }
        }
        // Popping restores the transform pushed at the start, so the translate, rotate and scale
        // do not leak into later drawing.
        guiGraphics.pose().popMatrix();
    }
}
