// Stand-in for Minecraft 1.20.1's ListTag: a mutable list of tags of one element type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte m_7060_() {
        return TAG_LIST;
    }

    public byte m_7264_() {
        return type;
    }

    public Tag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.m_6426_());
        return copy;
    }

    public Tag get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    /**
     * Unlike Minecraft, which throws UnsupportedOperationException when the new tag's type differs
     * from the list's type, this stub replaces the element without a check and retypes the list.
     */
    public Tag set(int index, Tag tag) {
        type = tag.m_7060_();
        return list.set(index, tag);
    }

    public void add(int index, Tag tag) {
        if (!list.isEmpty() && tag.m_7060_() != type) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        type = tag.m_7060_();
        list.add(index, tag);
    }

    public Tag remove(int index) {
        return list.remove(index);
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String m_128778_(int index) {
        return index >= 0 && index < size() && type != TAG_COMPOUND && type != TAG_LIST ? get(index).m_7916_() : "";
    }

    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Tag tag : list) joiner.add(tag.toString());
        return joiner.toString();
    }
}
