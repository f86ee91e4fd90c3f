// Stand-in for JEI 15 (Minecraft 1.20.1)'s IFocus: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
