// Stand-in for the host (Minecraft client): a button's textures for enabled/disabled and focused states.
package net.minecraft.client.gui.components;

import net.minecraft.resources.ResourceLocation;

public record WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused, ResourceLocation disabledFocused) {
    public WidgetSprites(ResourceLocation enabled, ResourceLocation disabled) {
        this(enabled, disabled, enabled, disabled);
    }

    public ResourceLocation get(boolean isEnabled, boolean isFocused) {
        return isEnabled ? (isFocused ? enabledFocused : enabled) : (isFocused ? disabledFocused : disabled);
    }
}
