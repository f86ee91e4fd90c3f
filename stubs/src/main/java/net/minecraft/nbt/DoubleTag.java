// Stand-in for Minecraft 1.20.1's DoubleTag: an immutable double tag.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    DoubleTag(double value) {
        super(value, 6, "d");
    }
}
