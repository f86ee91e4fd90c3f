// Stand-in for Minecraft 1.20.1's MapExtendingRecipe: eight paper around a filled map zoom the map out one scale.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class MapExtendingRecipe extends ShapedRecipe {
    public MapExtendingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, "", category, 3, 3, paperAround(), new ItemStack(Items.f_42676_));
    }

    private static NonNullList<Ingredient> paperAround() {
        Ingredient paper = Ingredient.m_43929_(Items.f_42516_);
        return NonNullList.m_122783_(Ingredient.f_43901_, paper, paper, paper, paper, Ingredient.m_43929_(Items.f_42573_), paper, paper, paper, paper);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        return super.m_5818_(grid, level) && !filledMap(grid).m_41619_();
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack map = filledMap(grid).m_255036_(1);
        map.m_41784_().m_128405_("map_scale_direction", 1);
        return map;
    }

    private static ItemStack filledMap(CraftingContainer grid) {
        for (int slot = 0; slot < grid.m_6643_(); slot++)
            if (grid.m_8020_(slot).m_150930_(Items.f_42573_)) return grid.m_8020_(slot);
        return ItemStack.f_41583_;
    }

    public boolean m_5598_() {
        return true;
    }
}
