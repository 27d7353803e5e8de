// Stand-in for the host (Minecraft): one wrapped line of styled text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {}
