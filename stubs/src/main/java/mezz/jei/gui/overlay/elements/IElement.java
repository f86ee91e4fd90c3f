// Stand-in for JEI 15 (Minecraft 1.20.1)'s IElement: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.elements;

import java.util.Optional;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.input.interaction.InputAction;
import mezz.jei.gui.bookmarks.IBookmark;

public interface IElement<T> {
    ITypedIngredient<T> getTypedIngredient();

    Optional<IBookmark> getBookmark();

    IDrawable createRenderOverlay();

    default boolean isVisible() {
        return true;
    }

    default void getTooltip(ITooltipBuilder tooltip) {
    }

    default boolean handleClick(UserInput input, IInternalKeyMappings keyBindings) {
        return false;
    }

    default Optional<InputAction> prepareAction(UserInput input) {
        return Optional.empty();
    }
}
