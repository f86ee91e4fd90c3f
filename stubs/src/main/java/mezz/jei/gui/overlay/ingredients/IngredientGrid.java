// Stand-in for JEI 15 (Minecraft 1.20.1)'s IngredientGrid: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.ingredients;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.common.util.ImmutablePoint2i;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.overlay.elements.IElement;

import net.minecraft.client.gui.GuiGraphics;

public class IngredientGrid {
    public static final int INGREDIENT_PADDING = 1;
    public static final int INGREDIENT_WIDTH = 18;
    public static final int INGREDIENT_HEIGHT = 18;

    private final IngredientListRenderer ingredientListRenderer = new IngredientListRenderer();
    private ImmutableRect2i area = ImmutableRect2i.EMPTY;

    // Lays out as many whole slots as fit; slots overlapping an exclusion area are blocked.
    public void updateBounds(ImmutableRect2i availableArea, Set<ImmutableRect2i> guiExclusionAreas, ImmutablePoint2i mouse) {
        ingredientListRenderer.clear();
        int columns = availableArea.width() / INGREDIENT_WIDTH;
        int rows = availableArea.height() / INGREDIENT_HEIGHT;
        area = new ImmutableRect2i(availableArea.x(), availableArea.y(), columns * INGREDIENT_WIDTH, rows * INGREDIENT_HEIGHT);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                var slot = new IngredientListSlot(area.x() + column * INGREDIENT_WIDTH, area.y() + row * INGREDIENT_HEIGHT,
                        INGREDIENT_WIDTH, INGREDIENT_HEIGHT, INGREDIENT_PADDING);
                slot.setBlocked(guiExclusionAreas.stream().anyMatch(slot.getArea()::intersects));
                ingredientListRenderer.add(slot);
            }
        }
    }

    public int size() {
        return ingredientListRenderer.size();
    }

    public void set(int firstItemIndex, List<IElement<?>> elements) {
        ingredientListRenderer.set(firstItemIndex, elements);
    }

    public void draw(GuiGraphics guiGraphics) {
        ingredientListRenderer.render(guiGraphics);
    }

    public Stream<IngredientListSlot> getSlots() {
        return ingredientListRenderer.getSlots();
    }
}
