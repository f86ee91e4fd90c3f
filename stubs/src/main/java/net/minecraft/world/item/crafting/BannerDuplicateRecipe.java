// Stand-in for Minecraft 1.20.1's BannerDuplicateRecipe: a patterned banner (1 to 6 patterns) copies onto a blank one of its color; it stays.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BannerDuplicateRecipe extends CustomRecipe {
    public BannerDuplicateRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    // BannerBlockEntity.getPatternCount: the size of BlockEntityTag.Patterns.
    private static int patterns(ItemStack stack) {
        CompoundTag data = BlockItem.m_186336_(stack);
        return data != null && data.m_128441_("Patterns") ? data.m_128437_("Patterns", 10).size() : 0;
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        DyeColor color = null;
        boolean patterned = false, blank = false;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (!(stack.m_41720_() instanceof BannerItem banner)) return false;
            if (color == null) color = banner.m_40545_();
            else if (color != banner.m_40545_()) return false;
            int count = patterns(stack);
            if (count > 6) return false;
            if (count > 0 ? patterned : blank) return false;
            if (count > 0) patterned = true;
            else blank = true;
        }
        return patterned && blank;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            int count = stack.m_41619_() ? 0 : patterns(stack);
            if (count > 0 && count <= 6) return stack.m_255036_(1);
        }
        return ItemStack.f_41583_;
    }

    public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(grid.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < remaining.size(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.hasCraftingRemainingItem()) remaining.set(slot, stack.m_41720_().getCraftingRemainingItem(stack));
            else if (stack.m_41782_() && patterns(stack) > 0) remaining.set(slot, stack.m_255036_(1));
        }
        return remaining;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
