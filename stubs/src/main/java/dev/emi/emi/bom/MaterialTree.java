// Stand-in for EMI's MaterialTree: a goal node, per-ingredient recipe resolutions and a batch count.
package dev.emi.emi.bom;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MaterialTree {
    public MaterialNode goal;
    public Map<EmiIngredient, EmiRecipe> resolutions = new HashMap<>();
    public long batches = 1;

    public MaterialTree(EmiRecipe recipe) {
        goal = new MaterialNode(recipe.getOutputs().get(0));
        goal.recipe = recipe;
        recalculate();
    }

    public void addResolution(EmiIngredient ingredient, EmiRecipe recipe) {
        resolutions.put(ingredient, recipe);
        recalculate();
    }

    public void recalculate() {
        goal.recalculate(this, new HashSet<>());
    }
}
