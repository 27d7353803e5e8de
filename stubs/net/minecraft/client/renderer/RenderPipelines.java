// Stand-in for the host (Minecraft renderer): names the pipeline a blit draws with.
package net.minecraft.client.renderer;

public class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";
}
