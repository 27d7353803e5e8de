// Stand-in for the host (Minecraft client): the game's main menu.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, "Minecraft - Singleplayer | Multiplayer | Options | Quit Game", width / 2, height / 2, 0xFFFFFFFF);
    }
}
