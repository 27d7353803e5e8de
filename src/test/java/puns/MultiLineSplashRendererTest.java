package puns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import puns.client.MultiLineSplashRenderer;

class MultiLineSplashRendererTest {
    /**
     * The splash is tilted by -20 degrees and scaled, so the step from the first line's start to
     * the second's, measured along the tilted axes, shows how the lines are aligned: its sideways
     * part over its downward part is the local x offset over the 9 px line height.
     */
    private static double sidewaysPerLine(MultiLineSplashRenderer.Alignment alignment) {
        GuiGraphics graphics = new GuiGraphics();
        new MultiLineSplashRenderer(List.of("abcd", "ab"), alignment).render(graphics, 480, new Font(), 1f);
        assertEquals(List.of("abcd", "ab"), graphics.drawn.stream().map(GuiGraphics.Drawn::what).toList());
        graphics.drawn.forEach(d -> assertEquals(0xFFFFFF00, d.color()));
        double dx = graphics.drawn.get(1).x() - graphics.drawn.get(0).x();
        double dy = graphics.drawn.get(1).y() - graphics.drawn.get(0).y();
        double angle = Math.toRadians(20);
        double sideways = dx * Math.cos(angle) - dy * Math.sin(angle);
        double down = dx * Math.sin(angle) + dy * Math.cos(angle);
        return sideways / down * 9;
    }

    @Test
    void linesAreAlignedLeftCentredOrRight() {
        assertEquals(0, sidewaysPerLine(MultiLineSplashRenderer.Alignment.LEFT), 0.7);
        assertEquals(6, sidewaysPerLine(MultiLineSplashRenderer.Alignment.CENTER), 0.7);
        assertEquals(12, sidewaysPerLine(MultiLineSplashRenderer.Alignment.RIGHT), 0.7);
    }
}
