// Stand-in for EMI's EmiStack: a single stack with an amount; equality ignores the amount, as in EMI.
package dev.emi.emi.api.stack;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class EmiStack implements EmiIngredient {
    public static final EmiStack EMPTY = of(ItemStack.f_41583_);
    protected long amount;

    public static EmiStack of(ItemStack stack) {
        return new ItemEmiStack(stack);
    }

    public ItemStack getItemStack() {
        return ItemStack.f_41583_;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }
}
