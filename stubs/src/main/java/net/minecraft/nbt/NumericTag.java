// Stand-in for Minecraft 1.20.1's NumericTag: an immutable number tag; subclasses fix the type id and SNBT suffix.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    final Number value;
    private final byte id;
    private final String suffix;

    NumericTag(Number value, int id, String suffix) {
        this.value = value;
        this.id = (byte) id;
        this.suffix = suffix;
    }

    public byte m_7060_() {
        return id;
    }

    public Tag m_6426_() {
        return this;
    }

    public String m_7916_() {
        return value.toString();
    }

    public String toString() {
        return value + suffix;
    }

    public boolean equals(Object o) {
        return o instanceof NumericTag t && t.id == id && t.value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
