// Stand-in for JEI 15 (Minecraft 1.20.1)'s IFocusFactory: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);
}
