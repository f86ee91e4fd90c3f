// Stand-in for Minecraft 1.20.1's ByteTag: an immutable byte tag.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    ByteTag(byte value) {
        super(value, 1, "b");
    }
}
