// Stand-in for the host (brigadier): a cursor over the typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Everything up to the next space. */
    public String readUnquotedString() {
        // Reads up to a space, where brigadier stops at the first character other than letters,
        // digits, underscore, hyphen, dot and plus.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** A "quoted string" with \" and \\ escapes, or one unquoted word. */
    public String readString() throws CommandSyntaxException {
        // Single quotes open no quoted string here, unlike brigadier.
        if (!canRead() || peek() != '"') return readUnquotedString();
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == '\\' && canRead()) out.append(string.charAt(cursor++));
            else if (c == '"') return out.toString();
            else out.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        String word = readUnquotedString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(word.isEmpty() ? "Expected integer" : "Invalid integer '" + word + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String word = readUnquotedString();
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        throw new CommandSyntaxException("Invalid boolean, expected true or false but found '" + word + "'");
    }
}
