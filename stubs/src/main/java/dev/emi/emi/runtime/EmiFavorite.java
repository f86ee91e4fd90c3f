// Stand-in for EMI's EmiFavorite: a favorited ingredient with its optional recipe.
package dev.emi.emi.runtime;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import java.util.List;

/**
 * Stacks and amount come from the wrapped ingredient; the recipe is kept as given.
 */
public class EmiFavorite implements EmiIngredient {
    protected final EmiIngredient stack;
    protected final EmiRecipe recipe;

    public EmiFavorite(EmiIngredient stack, EmiRecipe recipe) {
        this.stack = stack;
        this.recipe = recipe;
    }

    public EmiRecipe getRecipe() {
        return recipe;
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return stack.getEmiStacks();
    }

    @Override
    public long getAmount() {
        return stack.getAmount();
    }
}
