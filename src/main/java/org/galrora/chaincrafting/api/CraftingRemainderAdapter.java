/*
 * Recipe-level remainder prediction: supports picks the crafting recipes an adapter handles, and
 * predict builds a Prediction list for the grid, given a delegate that yields a Prediction per int
 * argument.
 */
package org.galrora.chaincrafting.api;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;

public interface CraftingRemainderAdapter {
    boolean supports(CraftingRecipe recipe);

    List<CraftingToolAdapter.Prediction> predict(CraftingRecipe recipe,
                                                 CraftingContainer grid,
                                                 IntFunction<CraftingToolAdapter.Prediction> delegate);
}
