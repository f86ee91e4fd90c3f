// Stand-in for GTCEu's IGTToolDefinition: the tool stats this mod reads.
package com.gregtechceu.gtceu.api.item.tool;

import net.minecraft.world.item.ItemStack;

public interface IGTToolDefinition {
    int getToolDamagePerCraft(ItemStack stack);

    ItemStack getBrokenStack();
}
