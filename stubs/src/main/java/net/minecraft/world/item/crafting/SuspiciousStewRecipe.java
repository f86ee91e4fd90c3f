// Stand-in for Minecraft 1.20.1's SuspiciousStewRecipe: both mushrooms, a bowl and a small flower make a stew with the flower's effect.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FlowerBlock;

public class SuspiciousStewRecipe extends CustomRecipe {
    public SuspiciousStewRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        boolean flower = false, red = false, brown = false, bowl = false;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(Items.f_41952_) && !brown) brown = true;
            else if (stack.m_150930_(Items.f_41953_) && !red) red = true;
            else if (stack.m_204117_(ItemTags.f_13145_) && !flower) flower = true;
            else if (stack.m_150930_(Items.f_42399_) && !bowl) bowl = true;
            else return false;
        }
        return flower && brown && red && bowl;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack stew = new ItemStack(Items.f_42718_, 1);
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            if (grid.m_8020_(slot).m_41720_() instanceof BlockItem item && item.m_40614_() instanceof FlowerBlock flower) {
                ListTag effects = new ListTag();
                effects.add(flower.suspiciousEffect());
                stew.m_41784_().m_128365_("Effects", effects);
                break;
            }
        }
        return stew;
    }

    public boolean m_8004_(int width, int height) {
        return width >= 2 && height >= 2;
    }
}
