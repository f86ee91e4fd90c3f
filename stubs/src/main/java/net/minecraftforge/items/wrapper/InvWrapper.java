// Stand-in for Forge's InvWrapper: an IItemHandler view over a vanilla Container's slots.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class InvWrapper implements IItemHandler {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return inv.m_6643_();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.m_8020_(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack current = inv.m_8020_(slot);
        if (!current.m_41619_() && !ItemStack.m_150942_(current, stack) || !inv.m_7013_(slot, stack)) return stack;
        int moved = Math.min(Math.min(stack.m_41741_(), getSlotLimit(slot)) - current.m_41613_(), stack.m_41613_());
        if (moved <= 0) return stack;
        if (!simulate) {
            inv.m_6836_(slot, stack.m_255036_(current.m_41613_() + moved));
            inv.m_6596_();
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = inv.m_8020_(slot);
        if (amount <= 0 || current.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, current.m_41613_());
        if (simulate) return current.m_255036_(taken);
        ItemStack result = inv.m_7407_(slot, taken);
        inv.m_6596_();
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.m_6893_();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return inv.m_7013_(slot, stack);
    }
}
