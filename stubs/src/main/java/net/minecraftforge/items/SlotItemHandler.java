// Stand-in for Forge's SlotItemHandler: a menu slot that reads and writes one slot of an IItemHandler.
package net.minecraftforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(new SimpleContainer(0), index, xPosition, yPosition);
        this.itemHandler = itemHandler;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return !stack.m_41619_() && itemHandler.isItemValid(getSlotIndex(), stack);
    }

    @Override
    public ItemStack m_7993_() {
        return itemHandler.getStackInSlot(getSlotIndex());
    }

    /**
     * Forge writes through IItemHandlerModifiable.setStackInSlot; this stub extracts then inserts,
     * so the handler's own checks apply.
     */
    @Override
    public void m_5852_(ItemStack stack) {
        ItemStack current = m_7993_();
        if (!current.m_41619_()) itemHandler.extractItem(getSlotIndex(), current.m_41613_(), false);
        if (!stack.m_41619_()) itemHandler.insertItem(getSlotIndex(), stack, false);
    }

    /**
     * Forge finds this by simulated insertion; here, a plain minimum.
     */
    @Override
    public int m_5866_(ItemStack stack) {
        return Math.min(itemHandler.getSlotLimit(getSlotIndex()), stack.m_41741_());
    }

    @Override
    public boolean m_8010_(Player player) {
        return !itemHandler.extractItem(getSlotIndex(), 1, true).m_41619_();
    }

    @Override
    public ItemStack m_6201_(int amount) {
        return itemHandler.extractItem(getSlotIndex(), amount, false);
    }
}
