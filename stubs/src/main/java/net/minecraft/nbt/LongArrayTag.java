// Stand-in for Minecraft 1.20.1's LongArrayTag: a long[] tag, copied on copy, compared by contents.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.StringJoiner;

public class LongArrayTag implements Tag {
    final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public byte m_7060_() {
        return 12;
    }

    public Tag m_6426_() {
        return new LongArrayTag(data.clone());
    }

    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[L;", "]");
        for (long value : data) joiner.add(value + "L");
        return joiner.toString();
    }

    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(t.data, data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
