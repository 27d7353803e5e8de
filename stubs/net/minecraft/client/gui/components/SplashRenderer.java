// Stand-in for the host (Minecraft client): the yellow splash text of the title screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class SplashRenderer {
    private final String splash;

    public SplashRenderer(String splash) {
        this.splash = splash;
    }

    public void render(GuiGraphics graphics, int screenWidth, Font font, float fade) {
        graphics.drawCenteredString(font, splash, screenWidth / 2 + 123, 69, 0xFFFF00);
    }
}
