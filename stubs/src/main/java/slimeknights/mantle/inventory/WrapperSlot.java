// Stand-in for Mantle's WrapperSlot: a slot that forwards everything to the slot it wraps.
package slimeknights.mantle.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class WrapperSlot extends Slot {
    public final Slot parent;

    public WrapperSlot(Slot slot) {
        super(slot.f_40218_, slot.getSlotIndex(), slot.f_40220_, slot.f_40221_);
        this.parent = slot;
    }

    @Override
    public ItemStack m_7993_() {
        return parent.m_7993_();
    }

    @Override
    public void m_5852_(ItemStack stack) {
        parent.m_5852_(stack);
    }

    @Override
    public void m_6654_() {
        parent.m_6654_();
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return parent.m_5857_(stack);
    }

    @Override
    public int m_6641_() {
        return parent.m_6641_();
    }

    @Override
    public int m_5866_(ItemStack stack) {
        return parent.m_5866_(stack);
    }

    @Override
    public ItemStack m_6201_(int amount) {
        return parent.m_6201_(amount);
    }

    @Override
    public boolean m_8010_(Player player) {
        return parent.m_8010_(player);
    }

    @Override
    public void m_142406_(Player player, ItemStack stack) {
        parent.m_142406_(player, stack);
    }
}
