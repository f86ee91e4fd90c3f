// Stand-in for GTCEu's ElectricItem: charge kept in the stack's "Charge" tag, discharged per GT rules.
package com.gregtechceu.gtceu.api.item.capability;

import com.gregtechceu.gtceu.api.capability.IElectricItem;

import net.minecraft.world.item.ItemStack;

public class ElectricItem implements IElectricItem {
    protected final ItemStack itemStack;
    protected final long maxCharge;
    protected final int tier;
    protected final boolean chargeable;
    protected final boolean canProvideEnergyExternally;

    public ElectricItem(ItemStack itemStack, long maxCharge, int tier, boolean chargeable, boolean canProvideEnergyExternally) {
        this.itemStack = itemStack;
        this.maxCharge = maxCharge;
        this.tier = tier;
        this.chargeable = chargeable;
        this.canProvideEnergyExternally = canProvideEnergyExternally;
    }

    public long getCharge() {
        var tag = itemStack.m_41783_();
        return tag == null ? 0 : tag.m_128454_("Charge");
    }

    public void setCharge(long charge) {
        itemStack.m_41784_().m_128356_("Charge", charge);
    }

    public long getTransferLimit() {
        // GTValues.V: 8 EU/t at ULV, times 4 per tier, capped at Integer.MAX_VALUE from MAX tier.
        return tier >= 14 ? Integer.MAX_VALUE : 8L << 2 * tier;
    }

    @Override
    public long discharge(long amount, int dischargerTier, boolean ignoreTransferLimit, boolean externally, boolean simulate) {
        if (itemStack.m_41613_() != 1 || externally && !canProvideEnergyExternally || dischargerTier < tier || amount <= 0) return 0;
        if (!ignoreTransferLimit) amount = Math.min(amount, getTransferLimit());
        long charge = getCharge();
        long discharged = Math.min(amount, charge);
        if (!simulate) setCharge(charge - discharged);
        return discharged;
    }
}
