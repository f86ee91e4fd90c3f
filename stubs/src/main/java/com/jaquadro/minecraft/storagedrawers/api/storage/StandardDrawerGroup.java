// Stand-in for Storage Drawers' StandardDrawerGroup: fixed drawers, each with a stack-count capacity.
package com.jaquadro.minecraft.storagedrawers.api.storage;

import net.minecraft.world.item.ItemStack;

public class StandardDrawerGroup implements IDrawerGroup {
    private final IDrawer[] drawers;
    private final int[] order;

    public StandardDrawerGroup(int count, int stackCapacity) {
        drawers = new IDrawer[count];
        order = new int[count];
        for (int i = 0; i < count; i++) {
            drawers[i] = new DrawerData(stackCapacity);
            order[i] = i;
        }
    }

    @Override
    public IDrawer getDrawer(int slot) {
        // A slot outside the array gives null in this stub, unlike Storage Drawers, which returns
        // its disabled placeholder drawer instead.
        return slot >= 0 && slot < drawers.length ? drawers[slot] : null;
    }

    @Override
    public int[] getAccessibleDrawerSlots() {
        return order;
    }

    public static class DrawerData implements IDrawer {
        private final int stackCapacity;
        private ItemStack prototype = ItemStack.f_41583_;
        private int count;

        public DrawerData(int stackCapacity) {
            this.stackCapacity = stackCapacity;
        }

        @Override
        public ItemStack getStoredItemPrototype() {
            return prototype;
        }

        @Override
        public IDrawer setStoredItem(ItemStack itemPrototype) {
            prototype = itemPrototype.m_41619_() ? ItemStack.f_41583_ : itemPrototype.m_255036_(1);
            count = 0;
            return this;
        }

        @Override
        public int getStoredItemCount() {
            return prototype.m_41619_() ? 0 : count;
        }

        @Override
        public void setStoredItemCount(int amount) {
            // An emptied drawer forgets its item, as an unlocked drawer does.
            count = Math.max(0, Math.min(amount, getMaxCapacity(prototype)));
            if (count == 0) prototype = ItemStack.f_41583_;
        }

        @Override
        public int getMaxCapacity(ItemStack itemPrototype) {
            return itemPrototype.m_41619_() ? 0 : stackCapacity * itemPrototype.m_41741_();
        }
    }
}
