// Stand-in for EMI's MaterialNode: an ingredient, its chosen recipe and the child nodes of that recipe's inputs.
package dev.emi.emi.bom;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MaterialNode {
    public final EmiIngredient ingredient;
    public EmiRecipe recipe;
    public List<MaterialNode> children;
    public FoldState state = FoldState.EXPANDED;
    /**
     * This stub keeps only the ingredient's own amount. EMI's MaterialNode also keeps the recipe's
     * output count as a divisor, so child amounts here are not scaled by how much each craft
     * yields.
     */
    public long amount;

    public MaterialNode(EmiIngredient ingredient) {
        this.ingredient = ingredient;
        amount = ingredient.getAmount();
    }

    void recalculate(MaterialTree tree, Set<EmiRecipe> path) {
        EmiRecipe chosen = tree.resolutions.containsKey(ingredient) ? tree.resolutions.get(ingredient) :
                this == tree.goal ? recipe : BoM.getRecipe(ingredient);
        if (chosen == null) {
            recipe = null;
            children = null;
            return;
        }
        if (path.contains(chosen)) {
            recipe = chosen;
            children = new ArrayList<>();
            return;
        }
        if (chosen != recipe || children == null || children.isEmpty()) {
            recipe = chosen;
            children = new ArrayList<>();
            for (EmiIngredient input : chosen.getInputs()) {
                if (input.getEmiStacks().stream().allMatch(stack -> stack.getItemStack().m_41619_())) continue;
                MaterialNode same = children.stream().filter(child -> child.ingredient.equals(input)).findFirst().orElse(null);
                if (same != null) same.amount += input.getAmount();
                else children.add(new MaterialNode(input));
            }
        }
        path.add(chosen);
        for (MaterialNode child : children) child.recalculate(tree, path);
        path.remove(chosen);
    }
}
