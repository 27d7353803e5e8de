// Stand-in for the host (brigadier): holds the command tree, parses and runs typed commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public ArgumentBuilder<S> register(ArgumentBuilder<S> command) {
        root.addChild(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        return parse(root, reader, new CommandContext<>(source), input);
    }

    /**
     * A literal child named like the next word is taken alone; otherwise each argument child is
     * tried in turn. Children whose requirement fails are invisible.
     */
    private int parse(ArgumentBuilder<S> node, StringReader reader, CommandContext<S> context, String input) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            return node.getCommand().run(context);
        }
        if (node != root) {
            if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument: " + input);
            reader.skip();
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (ArgumentBuilder<S> child : node.children) {
            if (child.isLiteral() && child.name.equals(word) && child.getRequirement().test(context.getSource())) {
                return parse(child, reader, context, input);
            }
        }
        CommandSyntaxException error = null;
        // The first argument child that parses is taken, and a failure deeper down is thrown
        // instead of trying the next child; brigadier parses every fitting child and keeps the
        // best result.
        for (ArgumentBuilder<S> child : node.children) {
            if (child.isLiteral() || !child.getRequirement().test(context.getSource())) continue;
            reader.setCursor(start);
            CommandContext<S> parsed;
            try {
                parsed = context.with(child.name, child.type.parse(reader));
            } catch (CommandSyntaxException e) {
                error = e;
                continue;
            }
            return parse(child, reader, parsed, input);
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command: " + input);
    }

    /** The completions for the last word of the input, as a client's tab key would show them. */
    public List<String> getCompletionSuggestions(String input, S source) {
        Set<String> out = new LinkedHashSet<>();
        suggest(root, new StringReader(input), new CommandContext<>(source), out);
        return new ArrayList<>(out);
    }

    private void suggest(ArgumentBuilder<S> node, StringReader reader, CommandContext<S> context, Set<String> out) {
        int start = reader.getCursor();
        String remaining = reader.getRemaining();
        for (ArgumentBuilder<S> child : node.children) {
            if (!child.getRequirement().test(context.getSource())) continue;
            if (!remaining.contains(" ")) {
                SuggestionsBuilder builder = new SuggestionsBuilder(remaining);
                try {
                    // An argument without its own provider offers nothing here, whereas brigadier
                    // falls back to the argument type, so a bool argument would offer true and
                    // false.
                    if (child.isLiteral()) out.addAll(builder.suggest(child.name).buildFuture().join().list());
                    else if (child.getSuggestions() != null) out.addAll(child.getSuggestions().getSuggestions(context, builder).join().list());
                } catch (CommandSyntaxException ignored) {
                    // nothing to offer from this child
                }
                continue;
            }
            reader.setCursor(start);
            try {
                CommandContext<S> next = context;
                if (child.isLiteral()) {
                    if (!reader.readUnquotedString().equals(child.name)) continue;
                } else {
                    next = context.with(child.name, child.type.parse(reader));
                }
                if (reader.canRead() && reader.peek() == ' ') {
                    reader.skip();
                    suggest(child, reader, next, out);
                }
            } catch (CommandSyntaxException ignored) {
                // the word typed does not fit this child
            }
        }
    }
}
