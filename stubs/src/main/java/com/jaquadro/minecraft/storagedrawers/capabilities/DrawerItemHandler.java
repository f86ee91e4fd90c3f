// Stand-in for Storage Drawers' DrawerItemHandler: slot 0 inserts anywhere, slot i is the group's i-th accessible drawer.
package com.jaquadro.minecraft.storagedrawers.capabilities;

import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawer;
import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawerGroup;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class DrawerItemHandler implements IItemHandler {
    private final IDrawerGroup group;

    public DrawerItemHandler(IDrawerGroup group) {
        this.group = group;
    }

    private IDrawer drawer(int slot) {
        var order = group.getAccessibleDrawerSlots();
        return slot >= 1 && slot <= order.length ? group.getDrawer(order[slot - 1]) : null;
    }

    @Override
    public int getSlots() {
        return group.getAccessibleDrawerSlots().length + 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        var drawer = drawer(slot);
        if (drawer == null || drawer.isEmpty()) return ItemStack.f_41583_;
        var stack = drawer.getStoredItemPrototype().m_41777_();
        stack.m_41764_(drawer.getStoredItemCount());
        return stack;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (slot == 0) {
            for (int i = 1; i < getSlots() && !stack.m_41619_(); i++) stack = insertItem(i, stack, simulate);
            return stack;
        }
        var drawer = drawer(slot);
        if (drawer == null || stack.m_41619_() || !drawer.canItemBeStored(stack)) return stack;
        int count = drawer.getStoredItemCount();
        int moved = Math.min(stack.m_41613_(), drawer.getMaxCapacity(stack) - count);
        if (moved <= 0) return stack;
        if (!simulate) {
            if (drawer.isEmpty()) drawer = drawer.setStoredItem(stack);
            drawer.setStoredItemCount(count + moved);
        }
        var rest = stack.m_41777_();
        rest.m_41774_(moved);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        var drawer = drawer(slot);
        if (drawer == null || drawer.isEmpty() || amount <= 0) return ItemStack.f_41583_;
        var prototype = drawer.getStoredItemPrototype();
        int count = drawer.getStoredItemCount();
        int taken = Math.min(Math.min(amount, count), prototype.m_41741_());
        var result = prototype.m_255036_(taken);
        if (!simulate) drawer.setStoredItemCount(count - taken);
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        var drawer = drawer(slot);
        return drawer == null || drawer.isEmpty() ? 64 : drawer.getMaxCapacity(drawer.getStoredItemPrototype());
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        var drawer = drawer(slot);
        return slot == 0 || drawer != null && drawer.canItemBeStored(stack);
    }
}
