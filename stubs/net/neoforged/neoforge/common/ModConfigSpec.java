// Stand-in for the host (NeoForge config): boolean entries built once and read from a toml file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final Map<String, BooleanValue> values = new LinkedHashMap<>();

    /** Reads "name = true|false" lines; section headers and comments are skipped. */
    public void load(Path file) {
        // Unlike NeoForge, which writes a default file, this stub leaves a missing file uncreated.
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) continue;
                String[] parts = trimmed.split("=", 2);
                BooleanValue value = values.get(parts[0].trim());
                if (value != null && parts.length == 2) value.set(Boolean.parseBoolean(parts[1].trim()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();

        public Builder translation(String key) {
            return this;
        }

        public Builder comment(String comment) {
            return this;
        }

        /**
         * Unlike NeoForge, where push nests later entries under the path, this stub ignores it and
         * keys entries by bare name.
         */
        public Builder push(String path) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            BooleanValue value = new BooleanValue(defaultValue);
            spec.values.put(name, value);
            return value;
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            return Pair.of(consumer.apply(this), spec);
        }
    }

    public static class BooleanValue {
        private volatile boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public Boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
