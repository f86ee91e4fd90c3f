// Stand-in for Minecraft 1.20.1's CraftingContainer: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface CraftingContainer extends Container {
    int m_39347_();

    int m_39346_();

    List<ItemStack> m_280657_();
}
