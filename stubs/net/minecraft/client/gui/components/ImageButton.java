// Stand-in for the host (Minecraft client): a clickable textured button.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

public class ImageButton implements Renderable {
    @FunctionalInterface
    public interface OnPress {
        void onPress(ImageButton button);
    }

    protected final WidgetSprites sprites;
    protected int width;
    protected int height;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private int x;
    private int y;
    /**
     * The tooltip is kept but never drawn, unlike Minecraft, which shows it while the button is
     * hovered.
     */
    private Tooltip tooltip;
    private final OnPress onPress;
    private final Component message;

    public ImageButton(int x, int y, int width, int height, WidgetSprites sprites, OnPress onPress, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.sprites = sprites;
        this.onPress = onPress;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isActive() { return visible && active; }

    public boolean isHovered() { return isHovered; }

    /**
     * Focus is not tracked here, so this is just the hover state, while in Minecraft keyboard
     * focus also counts.
     */
    public boolean isHoveredOrFocused() { return isHovered; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, sprites.get(isActive(), isHoveredOrFocused()), x, y, 0, 0, width, height, width, height, -1);
    }
}
