// Stand-in for JEI 15 (Minecraft 1.20.1)'s IIngredientManager: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

public interface IIngredientManager {
    <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType);

    <V> IIngredientRenderer<V> getIngredientRenderer(IIngredientType<V> ingredientType);

    <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient);
}
