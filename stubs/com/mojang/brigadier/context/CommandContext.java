// Stand-in for the host (brigadier): the source and the parsed arguments of one command run.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source) {
        this(source, new HashMap<>());
    }

    private CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /** A copy of this context with one more parsed argument. */
    public CommandContext<S> with(String name, Object value) {
        Map<String, Object> copy = new HashMap<>(arguments);
        copy.put(name, value);
        return new CommandContext<>(source, copy);
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        return type.cast(value);
    }
}
