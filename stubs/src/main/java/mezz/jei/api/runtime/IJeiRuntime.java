// Stand-in for JEI 15 (Minecraft 1.20.1)'s IJeiRuntime: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IRecipesGui getRecipesGui();

    IIngredientListOverlay getIngredientListOverlay();

    IBookmarkOverlay getBookmarkOverlay();

    IJeiHelpers getJeiHelpers();

    IIngredientManager getIngredientManager();
}
