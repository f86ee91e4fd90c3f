// Stand-in for JEI 15 (Minecraft 1.20.1)'s IngredientListSlot: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.ingredients;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.overlay.elements.IElement;

public class IngredientListSlot {
    private final ImmutableRect2i area;
    private final ImmutableRect2i renderArea;
    private final int padding;
    private boolean blocked;
    private IElement<?> element;

    public IngredientListSlot(int xPosition, int yPosition, int width, int height, int padding) {
        this.area = new ImmutableRect2i(xPosition, yPosition, width, height);
        this.renderArea = new ImmutableRect2i(xPosition + padding, yPosition + padding, width - 2 * padding, height - 2 * padding);
        this.padding = padding;
    }

    public IElement<?> getElement() {
        return element;
    }

    public void setElement(IElement<?> element) {
        this.element = element;
    }

    public void clear() {
        element = null;
    }

    public ImmutableRect2i getArea() {
        return area;
    }

    public ImmutableRect2i getRenderArea() {
        return renderArea;
    }

    public int getPadding() {
        return padding;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        if (blocked) element = null;
    }
}
