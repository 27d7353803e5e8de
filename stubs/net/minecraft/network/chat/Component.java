// Stand-in for the host (Minecraft chat): a literal or translated text with a style.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;

public class Component {
    /** Translations of the loaded mods, read from assets/MODID/lang/en_us.json. */
    private static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static void loadLanguage(String modId) {
        try (InputStream in = Component.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json")) {
            if (in == null) return;
            Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
            LANGUAGE.putAll(entries);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language file of " + modId, e);
        }
    }

    public static Component literal(String text) {
        return new Component(text, null, null);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public static Component empty() {
        return literal("");
    }

    public String getString() {
        if (key == null) return text;
        String pattern = LANGUAGE.getOrDefault(key, key);
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        try {
            return String.format(pattern, shown);
        } catch (Exception e) {
            return pattern;
        }
    }

    public Style getStyle() {
        return style;
    }

    public Component withStyle(Style style) {
        this.style = style;
        return this;
    }

    public Component setStyle(Style style) {
        return withStyle(style);
    }

    /** The text as a chat line shows it, with its colour and formats. */
    public String describe() {
        StringBuilder out = new StringBuilder(getString());
        if (style.color() != null) {
            String name = String.format("#%06X", style.color().value());
            for (ChatFormatting f : ChatFormatting.values())
                if (f.isColor() && f.getColor() == style.color().value()) name = f.getName();
            out.append(" [").append(name);
        } else out.append(" [default");
        if (style.bold()) out.append(", bold");
        if (style.italic()) out.append(", italic");
        return out.append("]").toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, style);
    }
}
