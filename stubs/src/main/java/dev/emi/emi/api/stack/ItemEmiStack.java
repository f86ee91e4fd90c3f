// Stand-in for EMI's ItemEmiStack: an item stack (item and tags) with a separate amount.
package dev.emi.emi.api.stack;

import net.minecraft.world.item.ItemStack;

public class ItemEmiStack extends EmiStack {
    private final ItemStack stack;

    public ItemEmiStack(ItemStack stack) {
        this.stack = stack.m_41777_();
        amount = stack.m_41613_();
    }

    @Override
    public ItemStack getItemStack() {
        return stack.m_255036_((int) amount);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEmiStack item && ItemStack.m_150942_(stack, item.stack);
    }

    @Override
    public int hashCode() {
        return stack.m_41720_().hashCode();
    }
}
