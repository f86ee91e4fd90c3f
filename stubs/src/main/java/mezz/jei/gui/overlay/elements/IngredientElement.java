// Stand-in for JEI 15 (Minecraft 1.20.1)'s IngredientElement: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.elements;

import java.util.Optional;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.gui.bookmarks.IBookmark;

public class IngredientElement<T> implements IElement<T> {
    private final ITypedIngredient<T> ingredient;

    public IngredientElement(ITypedIngredient<T> ingredient) {
        this.ingredient = ingredient;
    }

    @Override
    public ITypedIngredient<T> getTypedIngredient() {
        return ingredient;
    }

    @Override
    public Optional<IBookmark> getBookmark() {
        return Optional.empty();
    }

    @Override
    public IDrawable createRenderOverlay() {
        return null;
    }
}
