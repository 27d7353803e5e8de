// Stand-in for the host (Minecraft): a player; on a client, chat lines shown to it are printed.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public class Player {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[CHAT] " + message.describe());
    }
}
