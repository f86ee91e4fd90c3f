// Stand-in for Minecraft 1.20.1's LongTag: an immutable long tag.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    LongTag(long value) {
        super(value, 4, "L");
    }
}
