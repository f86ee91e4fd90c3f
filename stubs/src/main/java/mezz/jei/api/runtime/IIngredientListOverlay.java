// Stand-in for JEI 15 (Minecraft 1.20.1)'s IIngredientListOverlay: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientListOverlay {
    boolean hasKeyboardFocus();

    <T> T getIngredientUnderMouse(IIngredientType<T> ingredientType);
}
