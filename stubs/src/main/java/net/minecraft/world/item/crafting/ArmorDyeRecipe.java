// Stand-in for Minecraft 1.20.1's ArmorDyeRecipe: one dyeable leather item plus dyes gives it the mixed color.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorDyeRecipe extends CustomRecipe {
    public ArmorDyeRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        return !m_5874_(grid, null).m_41619_();
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack armor = ItemStack.f_41583_;
        List<DyeItem> dyes = new ArrayList<>();
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof DyeableLeatherItem) {
                if (!armor.m_41619_()) return ItemStack.f_41583_;
                armor = stack;
            } else if (stack.m_41720_() instanceof DyeItem dye) dyes.add(dye);
            else return ItemStack.f_41583_;
        }
        return armor.m_41619_() || dyes.isEmpty() ? ItemStack.f_41583_ : DyeableLeatherItem.m_41118_(armor, dyes);
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
