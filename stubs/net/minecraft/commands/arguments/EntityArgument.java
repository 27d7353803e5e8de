// Stand-in for the host (Minecraft commands): a player selector (@a, @p, @s, @r) or a player name.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument players() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String selector = reader.readUnquotedString();
        if (selector.isEmpty() || (selector.startsWith("@") && !List.of("@a", "@p", "@s", "@r").contains(selector)))
            throw new CommandSyntaxException("Unknown selector type '" + selector + "'");
        return selector;
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        switch (selector) {
            case "@a" -> found.addAll(online);
            case "@s" -> {
                if (source.getEntity() instanceof ServerPlayer self) found.add(self);
            }
            case "@p" -> {
                if (source.getEntity() instanceof ServerPlayer self) found.add(self);
                else if (!online.isEmpty()) found.add(online.get(0));
            }
            case "@r" -> {
                if (!online.isEmpty()) found.add(online.get(RandomSource.create().nextInt(online.size())));
            }
            default -> online.stream().filter(p -> p.getName().getString().equalsIgnoreCase(selector)).forEach(found::add);
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
