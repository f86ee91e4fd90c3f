// Stand-in for Minecraft 1.20.1's TippedArrowRecipe: eight arrows around a lingering potion make 8 tipped arrows of its potion.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;

public class TippedArrowRecipe extends CustomRecipe {
    public TippedArrowRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        if (grid.m_39347_() != 3 || grid.m_39346_() != 3) return false;
        for (int slot = 0; slot < 9; slot++)
            if (!grid.m_8020_(slot).m_150930_(slot == 4 ? Items.f_42739_ : Items.f_42412_)) return false;
        return true;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack potion = grid.m_8020_(1 + grid.m_39347_());
        if (!potion.m_150930_(Items.f_42739_)) return ItemStack.f_41583_;
        ItemStack arrows = new ItemStack(Items.f_42738_, 8);
        PotionUtils.m_43549_(arrows, PotionUtils.m_43579_(potion));
        PotionUtils.m_43552_(arrows, PotionUtils.m_43571_(potion));
        return arrows;
    }

    public boolean m_8004_(int width, int height) {
        return width >= 2 && height >= 2;
    }
}
