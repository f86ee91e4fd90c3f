// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeLayoutWithButtons: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.recipes;

import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.gui.elements.IconButton;

import net.minecraft.client.gui.GuiGraphics;

// Buttons are listed transfer first, then bookmark.
public final class RecipeLayoutWithButtons<R> {
    private final IRecipeLayoutDrawable<R> recipeLayout;
    private final List<IconButton> buttons;

    public RecipeLayoutWithButtons(IRecipeLayoutDrawable<R> recipeLayout, List<IconButton> buttons) {
        this.recipeLayout = recipeLayout;
        this.buttons = buttons;
    }

    public IRecipeLayoutDrawable<R> getRecipeLayout() {
        return recipeLayout;
    }

    public void tick() {
        buttons.forEach(IconButton::tick);
    }

    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (IconButton button : buttons) {
            if (button.isVisible() && button.isMouseOver(mouseX, mouseY)) {
                button.drawTooltips(guiGraphics, mouseX, mouseY);
                return;
            }
        }
    }
}
