// Stand-in for Forge's IForgeItem: Forge's default item behaviour (crafting remainders), mixed into Item.
package net.minecraftforge.common.extensions;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IForgeItem {
    private Item self() {
        return (Item) this;
    }

    default boolean hasCraftingRemainingItem(ItemStack stack) {
        return self().m_41469_() != null;
    }

    default ItemStack getCraftingRemainingItem(ItemStack stack) {
        return hasCraftingRemainingItem(stack) ? new ItemStack(self().m_41469_()) : ItemStack.f_41583_;
    }
}
