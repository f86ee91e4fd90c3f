// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipesGui: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.runtime;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;

public interface IRecipesGui {
    void show(List<IFocus<?>> focuses);

    void showTypes(List<RecipeType<?>> recipeTypes);

    <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> ingredientType);
}
