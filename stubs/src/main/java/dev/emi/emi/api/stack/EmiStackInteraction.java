// Stand-in for EMI's EmiStackInteraction: a hovered ingredient and its recipe context.
package dev.emi.emi.api.stack;

import dev.emi.emi.api.recipe.EmiRecipe;

public class EmiStackInteraction {
    public static final EmiStackInteraction EMPTY = new EmiStackInteraction(EmiStack.EMPTY, null, false);
    private final EmiIngredient stack;
    private final EmiRecipe recipe;

    /**
     * The clickable flag is dropped here; EMI stores it.
     */
    public EmiStackInteraction(EmiIngredient stack, EmiRecipe recipe, boolean clickable) {
        this.stack = stack;
        this.recipe = recipe;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    public EmiRecipe getRecipeContext() {
        return recipe;
    }
}
