// Stand-in for GTCEu's GTToolItem: a tool that stays in the grid, wearing (and discharging if electric) on each craft.
package com.gregtechceu.gtceu.api.item;

import com.gregtechceu.gtceu.api.capability.GTCapabilityHelper;
import com.gregtechceu.gtceu.api.item.tool.IGTToolDefinition;
import com.gregtechceu.gtceu.config.ConfigHolder;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GTToolItem extends Item implements IGTTool {
    private final IGTToolDefinition toolStats;
    private final int electricTier;

    public GTToolItem(IGTToolDefinition toolStats, int electricTier, Item.Properties properties) {
        super(properties);
        this.toolStats = toolStats;
        this.electricTier = electricTier;
    }

    @Override
    public IGTToolDefinition getToolStats() {
        return toolStats;
    }

    @Override
    public int getElectricTier() {
        return electricTier;
    }

    @Override
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return true;
    }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        var result = stack.m_255036_(1);
        int wear = toolStats.getToolDamagePerCraft(stack);
        if (wear <= 0 || result.m_41782_() && result.m_41783_().m_128471_("Unbreakable")) return result;
        var electric = isElectric() ? GTCapabilityHelper.getElectricItem(result) : null;
        if (electric != null)
            electric.discharge((long) wear * ConfigHolder.INSTANCE.machines.energyUsageMultiplier, electricTier, true, false, false);
        if ((long) result.m_41773_() + wear > result.m_41776_()) return toolStats.getBrokenStack().m_41777_();
        result.m_41721_(result.m_41773_() + wear);
        return result;
    }
}
