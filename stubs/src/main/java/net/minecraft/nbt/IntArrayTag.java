// Stand-in for Minecraft 1.20.1's IntArrayTag: a int[] tag, copied on copy, compared by contents.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.StringJoiner;

public class IntArrayTag implements Tag {
    final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public byte m_7060_() {
        return 11;
    }

    public Tag m_6426_() {
        return new IntArrayTag(data.clone());
    }

    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[I;", "]");
        for (int value : data) joiner.add(value + "");
        return joiner.toString();
    }

    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
