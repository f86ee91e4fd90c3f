/*
 * Lets a crafting recipe whose shape depends on its inputs expose concrete layouts. For a
 * supported recipe, layouts returns candidate grids built from an anchor stack and the input list.
 * Layout keeps its own copy of the grid and rejects any grid whose size is not 9, one ingredient
 * per 3x3 cell.
 */
package org.galrora.chaincrafting.api;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public interface DynamicCraftingRecipeAdapter {
    boolean supports(CraftingRecipe recipe);

    List<Layout> layouts(Level level, CraftingRecipe recipe, ItemStack inputAnchor, List<ItemStack> inputs);

    record Layout(List<Ingredient> grid, ItemStack output) {
        public Layout {
            // List.copyOf throws on a null element, so every cell needs an Ingredient object.
            grid = List.copyOf(grid);
            output = output.m_41777_();
            if (grid.size() != 9 || output.m_41619_()) throw new IllegalArgumentException("Invalid dynamic crafting layout");
        }
    }
}
