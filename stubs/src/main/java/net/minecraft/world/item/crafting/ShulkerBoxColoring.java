// Stand-in for Minecraft 1.20.1's ShulkerBoxColoring: a shulker box and one dye give the box of that color, keeping its data.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public class ShulkerBoxColoring extends CustomRecipe {
    public ShulkerBoxColoring(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        int boxes = 0, dyes = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (Block.m_49814_(stack.m_41720_()) instanceof ShulkerBoxBlock) boxes++;
            else if (stack.m_41720_() instanceof DyeItem) dyes++;
            else return false;
            if (boxes > 1 || dyes > 1) return false;
        }
        return boxes == 1 && dyes == 1;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack box = ItemStack.f_41583_;
        DyeItem dye = DyeItem.m_41082_(DyeColor.WHITE);
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (Block.m_49814_(stack.m_41720_()) instanceof ShulkerBoxBlock) box = stack;
            else if (stack.m_41720_() instanceof DyeItem item) dye = item;
        }
        ItemStack colored = ShulkerBoxBlock.m_56250_(dye.m_41089_());
        if (box.m_41782_()) colored.m_41751_(box.m_41783_().m_6426_());
        return colored;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
