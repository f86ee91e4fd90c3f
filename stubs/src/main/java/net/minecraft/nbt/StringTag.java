// Stand-in for Minecraft 1.20.1's StringTag: an immutable string tag, quoted and escaped in SNBT.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag m_129297_(String data) {
        return new StringTag(data);
    }

    public byte m_7060_() {
        return TAG_STRING;
    }

    public Tag m_6426_() {
        return this;
    }

    public String m_7916_() {
        return data;
    }

    public static String m_129303_(String text) {
        // Minecraft chooses the quote opposite the first quote in the text, so a"b'c gets single
        // quotes there but double quotes here.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(quote);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) out.append('\\');
            out.append(c);
        }
        return out.append(quote).toString();
    }

    public String toString() {
        return m_129303_(data);
    }

    public boolean equals(Object o) {
        return o instanceof StringTag t && t.data.equals(data);
    }

    public int hashCode() {
        return data.hashCode();
    }
}
