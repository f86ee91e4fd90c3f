// Stand-in for GTCEu's ShapedFluidContainerRecipe: a shaped recipe that drains one matched fluid container in place.
package com.gregtechceu.gtceu.api.recipe;

import com.gregtechceu.gtceu.api.recipe.ingredient.FluidContainerIngredient;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

public class ShapedFluidContainerRecipe extends ShapedRecipe {
    public ShapedFluidContainerRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
            NonNullList<Ingredient> recipeItems, ItemStack result) {
        super(id, group, category, width, height, recipeItems, result);
    }

    @Override
    public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
        var remaining = super.m_7457_(grid);
        int width = m_44220_(), height = m_44221_(), gridWidth = grid.m_39347_();
        // The first placement (offset, then unmirrored before mirrored) whose fluid ingredient accepts its stack is drained.
        for (int dx = 0; dx <= gridWidth - width; dx++)
            for (int dy = 0; dy <= grid.m_39346_() - height; dy++)
                for (int mirror = 0; mirror < 2; mirror++)
                    for (int x = 0; x < width; x++)
                        for (int y = 0; y < height; y++) {
                            var slot = dx + x + (dy + y) * gridWidth;
                            if (m_7527_().get((mirror == 1 ? width - x - 1 : x) + y * width) instanceof FluidContainerIngredient fluid
                                    && fluid.test(grid.m_8020_(slot))) {
                                remaining.set(slot, fluid.getExtractedStack(grid.m_8020_(slot)));
                                return remaining;
                            }
                        }
        return remaining;
    }
}
