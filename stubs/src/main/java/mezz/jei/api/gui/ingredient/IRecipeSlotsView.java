// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeSlotsView: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role);
}
