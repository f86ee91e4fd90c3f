// Stand-in for JEI 15 (Minecraft 1.20.1)'s IngredientListRenderer: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.ingredients;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.common.gui.elements.OffsetDrawable;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.overlay.elements.IElement;

import net.minecraft.client.gui.GuiGraphics;

public class IngredientListRenderer {
    private final List<IngredientListSlot> slots = new ArrayList<>();
    private final List<IDrawable> renderOverlays = new ArrayList<>();
    private final List<IngredientListSlot> renderIngredients = new ArrayList<>();
    private int blocked;

    public void clear() {
        slots.clear();
        renderOverlays.clear();
        renderIngredients.clear();
        blocked = 0;
    }

    public int size() {
        return slots.size() - blocked;
    }

    public void add(IngredientListSlot slot) {
        slots.add(slot);
        if (slot.isBlocked()) blocked++;
        addRenderElement(slot);
    }

    // The slot's ingredient is drawn, then the element's overlay on top of it.
    private void addRenderElement(IngredientListSlot slot) {
        IElement<?> element = slot.getElement();
        if (element == null) return;
        renderIngredients.add(slot);
        IDrawable overlay = element.createRenderOverlay();
        if (overlay != null) {
            ImmutableRect2i area = slot.getRenderArea();
            renderOverlays.add(OffsetDrawable.create(overlay, area.x(), area.y()));
        }
    }

    public Stream<IngredientListSlot> getSlots() {
        return slots.stream().filter(slot -> !slot.isBlocked());
    }

    // Fills the unblocked slots in order with the visible elements from startIndex on.
    public void set(int startIndex, List<IElement<?>> ingredientList) {
        blocked = 0;
        renderOverlays.clear();
        renderIngredients.clear();
        Iterator<IElement<?>> elements = ingredientList.listIterator(Math.min(startIndex, ingredientList.size()));
        for (IngredientListSlot slot : slots) {
            slot.clear();
            if (slot.isBlocked()) {
                blocked++;
                continue;
            }
            while (elements.hasNext()) {
                IElement<?> element = elements.next();
                if (element.isVisible()) {
                    slot.setElement(element);
                    addRenderElement(slot);
                    break;
                }
            }
        }
    }

    /**
     * Only ingredients that give an item stack are drawn, with the plain item renderer, so other
     * ingredient types such as fluids draw nothing in this stub, unlike JEI, which draws every
     * ingredient type through its ingredient renderer.
     */
    public void render(GuiGraphics guiGraphics) {
        for (IngredientListSlot slot : renderIngredients) {
            ImmutableRect2i area = slot.getRenderArea();
            slot.getElement().getTypedIngredient().getItemStack().ifPresent(stack -> guiGraphics.m_280480_(stack, area.x(), area.y()));
        }
        for (IDrawable overlay : renderOverlays) overlay.draw(guiGraphics);
    }
}
