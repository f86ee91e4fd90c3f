// Stand-in for Storage Drawers' IDrawer: one drawer holding a prototype item and a count.
package com.jaquadro.minecraft.storagedrawers.api.storage;

import net.minecraft.world.item.ItemStack;

public interface IDrawer {
    ItemStack getStoredItemPrototype();

    IDrawer setStoredItem(ItemStack itemPrototype);

    int getStoredItemCount();

    void setStoredItemCount(int amount);

    int getMaxCapacity(ItemStack itemPrototype);

    default boolean canItemBeStored(ItemStack itemPrototype) {
        var stored = getStoredItemPrototype();
        return stored.m_41619_() ? !itemPrototype.m_41619_() : ItemStack.m_150942_(stored, itemPrototype);
    }

    default boolean isEmpty() {
        return getStoredItemPrototype().m_41619_();
    }
}
