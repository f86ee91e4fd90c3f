// Stand-in for JEI 15 (Minecraft 1.20.1)'s IngredientGridWithNavigation: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.ingredients;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.overlay.elements.IElement;

import net.minecraft.client.gui.GuiGraphics;

public class IngredientGridWithNavigation {
    private static final int NAVIGATION_HEIGHT = 20;

    private final IngredientGrid ingredientGrid;
    private final Supplier<List<IElement<?>>> source;
    private int firstItemIndex;

    public IngredientGridWithNavigation(IngredientGrid ingredientGrid, Supplier<List<IElement<?>>> source) {
        this.ingredientGrid = ingredientGrid;
        this.source = source;
    }

    // A navigation bar takes the top rows only when the ingredients do not fit on one page.
    public IngredientGridWithNavigationLayout calculateLayout(ImmutableRect2i availableArea, Set<ImmutableRect2i> guiExclusionAreas,
                                                              int ingredientCount) {
        int capacity = (availableArea.width() / IngredientGrid.INGREDIENT_WIDTH) * (availableArea.height() / IngredientGrid.INGREDIENT_HEIGHT);
        if (ingredientCount <= capacity) {
            return new IngredientGridWithNavigationLayout(availableArea, ImmutableRect2i.EMPTY);
        }
        int navigation = Math.min(NAVIGATION_HEIGHT, availableArea.height());
        return new IngredientGridWithNavigationLayout(
                new ImmutableRect2i(availableArea.x(), availableArea.y() + navigation, availableArea.width(), availableArea.height() - navigation),
                new ImmutableRect2i(availableArea.x(), availableArea.y(), availableArea.width(), navigation));
    }

    public void updateBounds(ImmutableRect2i availableArea, Set<ImmutableRect2i> guiExclusionAreas) {
        var layout = calculateLayout(availableArea, guiExclusionAreas, source.get().size());
        ingredientGrid.updateBounds(layout.ingredientGridArea(), guiExclusionAreas, null);
        updateLayout(false);
    }

    public void updateLayout(boolean resetToFirstPage) {
        List<IElement<?>> elements = source.get();
        if (resetToFirstPage || firstItemIndex >= elements.size()) firstItemIndex = 0;
        ingredientGrid.set(firstItemIndex, elements);
    }

    /**
     * Only the grid is drawn: the navigation area that calculateLayout sets aside stays empty, and
     * no page can be turned because firstItemIndex only ever goes back to 0, unlike JEI, which
     * draws previous and next page buttons there.
     */
    public void draw(GuiGraphics guiGraphics) {
        ingredientGrid.draw(guiGraphics);
    }

    public Stream<IngredientListSlot> getSlots() {
        return ingredientGrid.getSlots();
    }
}
