// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeBookmark: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.bookmarks;

import java.util.Objects;
import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.overlay.elements.IngredientElement;

public class RecipeBookmark<R, I> implements IBookmark {
    private final R recipe;
    private final IElement<I> element;

    public RecipeBookmark(R recipe, ITypedIngredient<I> recipeOutput) {
        this.recipe = recipe;
        this.element = new IngredientElement<>(recipeOutput) {
            @Override
            public Optional<IBookmark> getBookmark() {
                return Optional.of(RecipeBookmark.this);
            }
        };
    }

    public R getRecipe() {
        return recipe;
    }

    @Override
    public IElement<I> getElement() {
        return element;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeBookmark<?, ?> bookmark && Objects.equals(recipe, bookmark.recipe);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(recipe);
    }
}
