// Stand-in for Forge's IForgeItemStack: Forge's default stack behaviour (crafting remainders), mixed into ItemStack.
package net.minecraftforge.common.extensions;

import net.minecraft.world.item.ItemStack;

public interface IForgeItemStack {
    private ItemStack self() {
        return (ItemStack) this;
    }

    default boolean hasCraftingRemainingItem() {
        return self().m_41720_().hasCraftingRemainingItem(self());
    }
}
