// Stand-in for the host (brigadier): one node of the command tree, built by chained calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    public final String name;
    /** Null for a literal. */
    public final ArgumentType<?> type;
    public final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private SuggestionProvider<S> suggestions;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        addChild(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public ArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
        this.suggestions = provider;
        return this;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean isLiteral() {
        return type == null;
    }

    /**
     * A child named like an existing one is merged into it: its children and its command go
     * under the existing node, which keeps its own requirement.
     */
    public void addChild(ArgumentBuilder<S> node) {
        for (ArgumentBuilder<S> existing : children) {
            if (existing.name.equals(node.name) && existing.isLiteral() == node.isLiteral()) {
                if (node.command != null) existing.command = node.command;
                for (ArgumentBuilder<S> grandChild : node.children) existing.addChild(grandChild);
                return;
            }
        }
        children.add(node);
    }
}
