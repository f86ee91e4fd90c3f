// Stand-in for Storage Drawers' IDrawerGroup: a block's drawers and the order they are accessed in.
package com.jaquadro.minecraft.storagedrawers.api.storage;

public interface IDrawerGroup {
    IDrawer getDrawer(int slot);

    int[] getAccessibleDrawerSlots();

    default boolean isGroupValid() {
        return true;
    }
}
