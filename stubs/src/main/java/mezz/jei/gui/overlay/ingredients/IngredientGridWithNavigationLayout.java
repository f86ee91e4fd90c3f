// Stand-in for JEI 15 (Minecraft 1.20.1)'s IngredientGridWithNavigationLayout: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.ingredients;

import mezz.jei.common.util.ImmutableRect2i;

public record IngredientGridWithNavigationLayout(ImmutableRect2i ingredientGridArea, ImmutableRect2i navigationArea) {
}
