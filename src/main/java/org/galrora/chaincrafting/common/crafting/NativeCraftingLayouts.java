/*
 * Lists concrete 3x3 grids that a crafting recipe accepts and that assemble into the target, each
 * returned as a layout of exact ingredients. layouts builds one list of candidate stacks per slot,
 * with the caller's accessible inputs ahead of the ingredient's own stacks. search then fills
 * slots 0 to 8 depth-first and tests each full grid against the recipe. One shared budget caps
 * full-grid tests at 512 and results at 32 across the whole recursion.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.galrora.chaincrafting.api.DynamicCraftingRecipeAdapter;

// Tries accessible inputs and ingredient alternatives in the recipe's grid slots, within a fixed probe budget.
@SuppressWarnings("java:S6548")
final class NativeCraftingLayouts implements DynamicCraftingRecipeAdapter {

    static final NativeCraftingLayouts INSTANCE = new NativeCraftingLayouts();

    @Override
    public boolean supports(CraftingRecipe recipe) {
        return CraftingCompatibility.nativePreview(recipe);
    }

    @Override
    public List<Layout> layouts(Level level, CraftingRecipe recipe, ItemStack target, List<ItemStack> accessibleInputs) {
        List<Ingredient> ingredients = ChainCraftingPlanner.gridIngredients(recipe);
        // When every grid ingredient passes m_43947_, no layouts are produced and no search runs.
        if (ingredients.stream().allMatch(Ingredient::m_43947_)) {
            return List.of();
        }

        List<List<ItemStack>> choices = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            if (ingredient.m_43947_()) {
                choices.add(List.of(ItemStack.f_41583_));
                continue;
            }
            // Keys from ChainCraftingPlan.itemChoice merge duplicates. Insertion order puts
            // accessible inputs before the ingredient's own stacks, and putIfAbsent keeps the
            // first single-count copy seen.
            LinkedHashMap<String, ItemStack> alternatives = new LinkedHashMap<>();
            for (ItemStack input : accessibleInputs) {
                if (ingredient.test(input)) {
                    alternatives.putIfAbsent(ChainCraftingPlan.itemChoice(input), input.m_255036_(1));
                }
            }
            for (ItemStack input : ingredient.m_43908_()) {
                alternatives.putIfAbsent(ChainCraftingPlan.itemChoice(input), input.m_255036_(1));
            }
            // A slot with no candidate leaves the recipe unplaceable, so the whole method returns
            // nothing.
            if (alternatives.isEmpty()) {
                return List.of();
            }
            // At most 16 choices per slot limits branching. The product over nine slots can still
            // be huge, hence the probe budget in search.
            choices.add(alternatives.values().stream().limit(16).toList());
        }

        List<Layout> result = new ArrayList<>();
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
        // search reads choices for slots 0 to 8, so gridIngredients must yield nine entries. The
        // one-element array lets every recursive call decrement the same counter.
        search(level, recipe, target, choices, grid, 0, new int[] { 512 }, result);
        return List.copyOf(result);
    }

    private static void search(Level level, CraftingRecipe recipe, ItemStack target,
                               List<List<ItemStack>> choices, List<ItemStack> grid, int slot,
                               int[] budget, List<Layout> result) {
        if (budget[0] <= 0 || result.size() >= 32) {
            return;
        }
        if (slot == 9) {
            // Each complete grid costs one unit, match or not. For example, two slots with 16
            // choices and seven single-choice slots give 256 grids, within 512.
            budget[0]--;
            TransientCraftingContainer candidate = ChainCraftingPlanner.grid(grid);
            if (!recipe.m_5818_(candidate, level)) {
                return;
            }
            ItemStack output = recipe.m_5874_(candidate, level.m_9598_());
            if (!output.m_41619_() && ItemStack.m_150942_(output, target)) {
                // The stream copies the current grid, so later writes to the reused grid list do
                // not alter stored layouts.
                result.add(new Layout(
                        grid.stream().map(stack -> stack.m_41619_() ? Ingredient.f_43901_ : DynamicCraftingRecipes.exact(stack)).toList(),
                        output));
            }
            return;
        }
        for (ItemStack item : choices.get(slot)) {
            // Later slots still hold stale items here, but they are overwritten before the grid
            // reaches slot 9.
            grid.set(slot, item);
            search(level, recipe, target, choices, grid, slot + 1, budget, result);
            if (budget[0] <= 0 || result.size() >= 32) {
                return;
            }
        }
    }
}
