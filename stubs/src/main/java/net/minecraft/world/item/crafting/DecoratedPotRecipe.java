// Stand-in for Minecraft 1.20.1's DecoratedPotRecipe (decorated pot special recipe); matching and assembling are not modelled yet.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class DecoratedPotRecipe extends CustomRecipe {
    public DecoratedPotRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        return false;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        return ItemStack.f_41583_;
    }

    public boolean m_8004_(int width, int height) {
        return width == 3 && height == 3;
    }
}
