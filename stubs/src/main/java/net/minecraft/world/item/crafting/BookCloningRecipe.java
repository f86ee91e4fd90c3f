// Stand-in for Minecraft 1.20.1's BookCloningRecipe: a written book (original or copy) and writable books make copies; the book stays.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.Level;

public class BookCloningRecipe extends CustomRecipe {
    public BookCloningRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    // The written book, or empty when the grid holds anything else, a second written book, or no writable book.
    private static ItemStack book(CraftingContainer grid) {
        ItemStack book = ItemStack.f_41583_;
        int blanks = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(Items.f_42615_)) {
                if (!book.m_41619_()) return ItemStack.f_41583_;
                book = stack;
            } else if (stack.m_150930_(Items.f_42614_)) blanks++;
            else return ItemStack.f_41583_;
        }
        return blanks > 0 && book.m_41782_() ? book : ItemStack.f_41583_;
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        return !book(grid).m_41619_();
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack book = book(grid);
        if (book.m_41619_() || WrittenBookItem.m_43473_(book) >= 2) return ItemStack.f_41583_;
        int copies = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) if (grid.m_8020_(slot).m_150930_(Items.f_42614_)) copies++;
        ItemStack copy = new ItemStack(Items.f_42615_, copies);
        CompoundTag tag = book.m_41783_().m_6426_();
        tag.m_128405_("generation", WrittenBookItem.m_43473_(book) + 1);
        copy.m_41751_(tag);
        return copy;
    }

    public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(grid.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < remaining.size(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.hasCraftingRemainingItem()) remaining.set(slot, stack.m_41720_().getCraftingRemainingItem(stack));
            else if (stack.m_41720_() instanceof WrittenBookItem) {
                remaining.set(slot, stack.m_255036_(1));
                break;
            }
        }
        return remaining;
    }

    public boolean m_8004_(int width, int height) {
        return width >= 3 && height >= 3;
    }
}
