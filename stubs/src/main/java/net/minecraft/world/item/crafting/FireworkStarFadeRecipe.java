// Stand-in for Minecraft 1.20.1's FireworkStarFadeRecipe: a firework star and dyes add the dyes' colors as FadeColors.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class FireworkStarFadeRecipe extends CustomRecipe {
    public FireworkStarFadeRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        boolean dye = false, star = false;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof DyeItem) dye = true;
            else if (!stack.m_150930_(Items.f_42689_) || star) return false;
            else star = true;
        }
        return star && dye;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack star = null;
        int[] colors = new int[grid.m_6643_()];
        int count = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41720_() instanceof DyeItem dye) colors[count++] = dye.m_41089_().m_41070_();
            else if (stack.m_150930_(Items.f_42689_)) star = stack.m_255036_(1);
        }
        if (star == null || count == 0) return ItemStack.f_41583_;
        star.m_41698_("Explosion").m_128365_("FadeColors", new IntArrayTag(Arrays.copyOf(colors, count)));
        return star;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
