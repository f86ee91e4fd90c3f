// Stand-in for Minecraft 1.20.1's FloatTag: an immutable float tag.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    FloatTag(float value) {
        super(value, 5, "f");
    }
}
