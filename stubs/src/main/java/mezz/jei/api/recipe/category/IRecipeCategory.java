// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeCategory: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();
}
