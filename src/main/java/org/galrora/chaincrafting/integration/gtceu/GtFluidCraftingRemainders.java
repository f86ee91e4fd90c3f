/*
 * Predicts what each crafting-grid slot leaves behind for a shaped fluid-container recipe. It
 * tries every placement of the recipe in the grid: each column offset, then each row offset,
 * unmirrored before mirrored. The first grid cell whose fluid-container ingredient accepts the
 * stack gets the stack left after the fluid is extracted. Every other slot takes the caller's
 * defaultItem prediction, giving one prediction per container slot.
 */
package org.galrora.chaincrafting.integration.gtceu;

import com.gregtechceu.gtceu.api.recipe.ShapedFluidContainerRecipe;
import com.gregtechceu.gtceu.api.recipe.ingredient.FluidContainerIngredient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;

import org.galrora.chaincrafting.api.CraftingRemainderAdapter;
import org.galrora.chaincrafting.api.CraftingToolAdapter;

/** Integration-scoped fluid-container remainder predictor. */
public final class GtFluidCraftingRemainders implements CraftingRemainderAdapter {
    @Override
    public boolean supports(CraftingRecipe recipe) {
        // Uses an exact class check, so subclasses of ShapedFluidContainerRecipe are not claimed
        // by this adapter.
        return recipe.getClass() == ShapedFluidContainerRecipe.class;
    }

    @Override
    public List<CraftingToolAdapter.Prediction> predict(
            CraftingRecipe recipe, CraftingContainer grid,
            IntFunction<CraftingToolAdapter.Prediction> defaultItem) {
        var shaped = (ShapedFluidContainerRecipe) recipe;
        // If no fluid-container ingredient matches, match stays -1, no slot index equals it, and
        // every slot takes the default prediction.
        var match = -1;
        var remainder = ItemStack.f_41583_;
        // The labelled break leaves all five loops at the first hit, so at most one slot receives
        // the extracted-container remainder.
        search:
        for (var column = 0; column <= grid.m_39347_() - shaped.m_44220_(); column++) {
            for (var row = 0; row <= grid.m_39346_() - shaped.m_44221_(); row++) {
                for (var mirror : new boolean[] { false, true }) {
                    for (var x = 0; x < grid.m_39347_(); x++) {
                        for (var y = 0; y < grid.m_39346_(); y++) {
                            var xOffset = x - column;
                            var yOffset = y - row;
                            if (xOffset >= 0 && yOffset >= 0 && xOffset < shaped.m_44220_()
                                    && yOffset < shaped.m_44221_()) {
                                Ingredient ingredient;
                                if (mirror) {
                                    // Mirrored placement reads the pattern row from the right:
                                    // with recipe width 3 and xOffset 0, the index is 2 + yOffset
                                    // * 3.
                                    ingredient = shaped.m_7527_().get(
                                            shaped.m_44220_() - xOffset - 1
                                                    + yOffset * shaped.m_44220_());
                                } else {
                                    ingredient = shaped.m_7527_().get(
                                            xOffset + yOffset * shaped.m_44220_());
                                }
                                // Grid slots are row-major, using the same width bound as the
                                // column loop.
                                var slot = x + y * grid.m_39347_();
                                if (ingredient instanceof FluidContainerIngredient fluid
                                        && fluid.test(grid.m_8020_(slot))) {
                                    match = slot;
                                    remainder = fluid.getExtractedStack(grid.m_8020_(slot).m_41777_());
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Builds the list in slot order so that index i is the prediction for grid slot i.
        var result = new ArrayList<CraftingToolAdapter.Prediction>(grid.m_6643_());
        for (var slot = 0; slot < grid.m_6643_(); slot++) {
            result.add(slot == match
                    ? new CraftingToolAdapter.Prediction(
                            remainder, CraftingToolAdapter.Use.CONSUMED)
                    : defaultItem.apply(slot));
        }
        return result;
    }
}
