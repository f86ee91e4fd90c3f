// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeGuiLayouts: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class RecipeGuiLayouts {
    private final List<RecipeLayoutWithButtons<?>> recipeLayoutsWithButtons = new ArrayList<>();

    public void setRecipeLayoutsWithButtons(List<RecipeLayoutWithButtons<?>> recipeLayouts) {
        recipeLayoutsWithButtons.clear();
        recipeLayoutsWithButtons.addAll(recipeLayouts);
    }

    public void tick(AbstractContainerMenu parentContainer) {
        recipeLayoutsWithButtons.forEach(RecipeLayoutWithButtons::tick);
    }

    // Returns the layout under the mouse, if any.
    public Optional<IRecipeLayoutDrawable<?>> draw(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        IRecipeLayoutDrawable<?> hovered = null;
        for (RecipeLayoutWithButtons<?> entry : recipeLayoutsWithButtons) {
            IRecipeLayoutDrawable<?> layout = entry.getRecipeLayout();
            layout.drawRecipe(guiGraphics, mouseX, mouseY);
            if (layout.isMouseOver(mouseX, mouseY)) hovered = layout;
        }
        return Optional.ofNullable(hovered);
    }

    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (RecipeLayoutWithButtons<?> entry : recipeLayoutsWithButtons) entry.drawTooltips(guiGraphics, mouseX, mouseY);
    }
}
