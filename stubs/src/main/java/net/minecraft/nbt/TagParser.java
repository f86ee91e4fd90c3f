// Stand-in for Minecraft 1.20.1's TagParser: parses SNBT text (as written by the tags' toString) back into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bslBSL]?");
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, text, pos);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() throws CommandSyntaxException {
        skip();
        if (pos >= text.length()) throw error("Unexpected end");
        return text.charAt(pos);
    }

    private void expect(char c) throws CommandSyntaxException {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private boolean separator(char end) throws CommandSyntaxException {
        if (peek() == ',') {
            pos++;
            return true;
        }
        if (peek() != end) throw error("Expected ',' or '" + end + "'");
        return false;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        // Minecraft accepts a trailing comma, as in {a:1,}, but here the comma makes string() read
        // an empty key and throw.
        if (peek() != '}') {
            do {
                String key = string();
                if (key.isEmpty()) throw error("Expected key");
                expect(':');
                tag.m_128365_(key, value());
            } while (separator('}'));
        }
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(string());
        String word = string();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private static Tag typed(String word) {
        try {
            if (FLOAT.matcher(word).matches()) return new FloatTag(Float.parseFloat(word.substring(0, word.length() - 1)));
            if (DOUBLE.matcher(word).matches()) return new DoubleTag(Double.parseDouble(word.substring(0, word.length() - 1)));
            if (DOUBLE_PLAIN.matcher(word).matches()) return new DoubleTag(Double.parseDouble(word));
            if (INTEGER.matcher(word).matches()) {
                char last = Character.toLowerCase(word.charAt(word.length() - 1));
                String digits = Character.isDigit(last) ? word : word.substring(0, word.length() - 1);
                return switch (last) {
                    case 'b' -> new ByteTag(Byte.parseByte(digits));
                    case 's' -> new ShortTag(Short.parseShort(digits));
                    case 'l' -> new LongTag(Long.parseLong(digits));
                    default -> new IntTag(Integer.parseInt(digits));
                };
            }
        } catch (NumberFormatException ignored) {
            // out of range numbers stay strings, as in vanilla
        }
        if (word.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
        if (word.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        return StringTag.m_129297_(word);
    }

    private String string() throws CommandSyntaxException {
        char c = peek();
        StringBuilder out = new StringBuilder();
        if (c == '"' || c == '\'') {
            pos++;
            while (true) {
                if (pos >= text.length()) throw error("Unclosed quoted string");
                char next = text.charAt(pos++);
                if (next == c) return out.toString();
                if (next == '\\') {
                    if (pos >= text.length()) throw error("Unclosed quoted string");
                    next = text.charAt(pos++);
                    if (next != c && next != '\\') throw error("Invalid escape");
                }
                out.append(next);
            }
        }
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits, which Minecraft
        // rejects because its unquoted strings allow only ASCII letters, digits and _-.+.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0))
            out.append(text.charAt(pos++));
        return out.toString();
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        // Minecraft checks the type letter right after '[' without skipping whitespace, so [ I;1]
        // is an array only here.
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<Number> values = new ArrayList<>();
            if (peek() != ']') {
                do {
                    // Minecraft requires each element to have the array's own number type, so
                    // [B;300] throws there, while here 300 is cast to the byte 44.
                    if (!(value() instanceof NumericTag number)) throw error("Expected number in array");
                    values.add(number.value);
                } while (separator(']'));
            }
            expect(']');
            if (kind == 'B') {
                byte[] data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
                return new ByteArrayTag(data);
            }
            if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
            return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
        }
        ListTag list = new ListTag();
        // As with compounds, Minecraft allows a trailing comma such as [1,2,], while here it
        // throws Expected value.
        if (peek() != ']') {
            do {
                try {
                    list.add(value());
                } catch (UnsupportedOperationException mixed) {
                    throw error("Mixed list element types");
                }
            } while (separator(']'));
        }
        expect(']');
        return list;
    }
}
