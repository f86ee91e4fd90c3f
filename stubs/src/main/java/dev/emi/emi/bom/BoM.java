// Stand-in for EMI's BoM: the current recipe tree plus added and disabled default recipes.
package dev.emi.emi.bom;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BoM {
    public static MaterialTree tree;
    public static Map<EmiIngredient, EmiRecipe> addedRecipes = new HashMap<>();
    public static Set<EmiRecipe> disabledRecipes = new HashSet<>();

    public static void reload() {
        if (tree != null) tree.recalculate();
    }

    public static void setGoal(EmiRecipe recipe) {
        tree = new MaterialTree(recipe);
    }

    public static void addResolution(EmiIngredient ingredient, EmiRecipe recipe) {
        if (tree != null) tree.addResolution(ingredient, recipe);
    }

    public static void addRecipe(EmiRecipe recipe) {
        disabledRecipes.remove(recipe);
        for (EmiStack output : recipe.getOutputs()) addedRecipes.put(output, recipe);
        reload();
    }

    public static void removeRecipe(EmiRecipe recipe) {
        addedRecipes.values().removeIf(added -> added == recipe);
        disabledRecipes.add(recipe);
        reload();
    }

    /**
     * Only explicitly added recipes are found here; EMI's BoM also falls back to its default
     * recipe for the ingredient.
     */
    public static EmiRecipe getRecipe(EmiIngredient ingredient) {
        EmiRecipe recipe = addedRecipes.get(ingredient);
        return recipe == null || disabledRecipes.contains(recipe) ? null : recipe;
    }
}
