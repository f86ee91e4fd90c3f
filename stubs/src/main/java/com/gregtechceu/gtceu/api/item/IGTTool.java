// Stand-in for GTCEu's IGTTool: tool stats, electric tier and the max charge kept on the stack.
package com.gregtechceu.gtceu.api.item;

import com.gregtechceu.gtceu.api.item.tool.IGTToolDefinition;

import net.minecraft.world.item.ItemStack;

public interface IGTTool {
    IGTToolDefinition getToolStats();

    int getElectricTier();

    default boolean isElectric() {
        return getElectricTier() > -1;
    }

    default long getMaxCharge(ItemStack stack) {
        var tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128454_("MaxCharge");
    }
}
