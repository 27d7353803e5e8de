// Stand-in for the host (Minecraft client): a key binding, bound to its default key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    public enum Category { MISC }

    private final InputConstants.Key key;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this.key = new InputConstants.Key(type, keyCode);
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
