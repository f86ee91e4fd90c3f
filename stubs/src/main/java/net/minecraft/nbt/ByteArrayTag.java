// Stand-in for Minecraft 1.20.1's ByteArrayTag: a byte[] tag, copied on copy, compared by contents.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.StringJoiner;

public class ByteArrayTag implements Tag {
    final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte m_7060_() {
        return 7;
    }

    public Tag m_6426_() {
        return new ByteArrayTag(data.clone());
    }

    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[B;", "]");
        for (byte value : data) joiner.add(value + "B");
        return joiner.toString();
    }

    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(t.data, data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
