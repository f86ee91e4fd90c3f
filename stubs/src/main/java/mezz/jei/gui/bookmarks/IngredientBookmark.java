// Stand-in for JEI 15 (Minecraft 1.20.1)'s IngredientBookmark: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.bookmarks;

import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.overlay.elements.IngredientElement;

import net.minecraft.world.item.ItemStack;

public final class IngredientBookmark<T> implements IBookmark {
    private final ITypedIngredient<T> typedIngredient;
    private final IElement<T> element;

    public static <T> IngredientBookmark<T> create(ITypedIngredient<T> typedIngredient, IIngredientManager ingredientManager) {
        return new IngredientBookmark<>(typedIngredient);
    }

    private IngredientBookmark(ITypedIngredient<T> typedIngredient) {
        this.typedIngredient = typedIngredient;
        this.element = new IngredientElement<>(typedIngredient) {
            @Override
            public Optional<IBookmark> getBookmark() {
                return Optional.of(IngredientBookmark.this);
            }
        };
    }

    @Override
    public IElement<T> getElement() {
        return element;
    }

    // Item stacks have no value equality, so two bookmarks of the same item and tags are the same bookmark.
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IngredientBookmark<?> bookmark)) return false;
        Object mine = typedIngredient.getIngredient(), theirs = bookmark.typedIngredient.getIngredient();
        return mine instanceof ItemStack a && theirs instanceof ItemStack b ? ItemStack.m_150942_(a, b) : mine.equals(theirs);
    }

    @Override
    public int hashCode() {
        return typedIngredient.getIngredient() instanceof ItemStack stack ? stack.m_41720_().hashCode() : typedIngredient.getIngredient().hashCode();
    }
}
