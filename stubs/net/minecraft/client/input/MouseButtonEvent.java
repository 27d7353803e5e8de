// Stand-in for the host (Minecraft client): a mouse button at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
