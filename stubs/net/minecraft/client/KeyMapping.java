// Stand-in for the host (Minecraft client): a key binding, bound to its default key until the options bind another.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    public enum Category { MISC }

    private final String name;
    private InputConstants.Key key;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }
}
