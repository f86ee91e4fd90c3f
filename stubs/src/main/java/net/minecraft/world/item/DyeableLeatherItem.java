// Stand-in for Minecraft 1.20.1's DyeableLeatherItem: items whose color lives in display.color.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public interface DyeableLeatherItem {
    default void m_41123_(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        if (display != null && display.m_128441_("color")) display.m_128473_("color");
    }
}
