// Stand-in for Minecraft 1.20.1's MapCloningRecipe: a filled map and empty maps give that many more copies of it.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class MapCloningRecipe extends CustomRecipe {
    public MapCloningRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        return !m_5874_(grid, null).m_41619_();
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack map = ItemStack.f_41583_;
        int blanks = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(Items.f_42573_)) {
                if (!map.m_41619_()) return ItemStack.f_41583_;
                map = stack;
            } else if (stack.m_150930_(Items.f_42676_)) blanks++;
            else return ItemStack.f_41583_;
        }
        return map.m_41619_() || blanks == 0 ? ItemStack.f_41583_ : map.m_255036_(blanks + 1);
    }

    public boolean m_8004_(int width, int height) {
        return width >= 3 && height >= 3;
    }
}
