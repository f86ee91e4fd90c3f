// Stand-in for Minecraft 1.20.1's ShortTag: an immutable short tag.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    ShortTag(short value) {
        super(value, 2, "s");
    }
}
