// Stand-in for GTCEu's GTCapabilityHelper: electric tools expose an ElectricItem over their stack.
package com.gregtechceu.gtceu.api.capability;

import com.gregtechceu.gtceu.api.item.IGTTool;
import com.gregtechceu.gtceu.api.item.capability.ElectricItem;

import net.minecraft.world.item.ItemStack;

public class GTCapabilityHelper {
    public static IElectricItem getElectricItem(ItemStack stack) {
        return stack.m_41720_() instanceof IGTTool tool && tool.isElectric()
                ? new ElectricItem(stack, tool.getMaxCharge(stack), tool.getElectricTier(), true, false)
                : null;
    }
}
