// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeLayoutDrawable: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public interface IRecipeLayoutDrawable<R> {
    void drawRecipe(GuiGraphics guiGraphics, int mouseX, int mouseY);

    boolean isMouseOver(double mouseX, double mouseY);

    IRecipeSlotsView getRecipeSlotsView();

    Rect2i getRecipeBookmarkButtonArea();

    Rect2i getSideButtonArea(int buttonIndex);

    Rect2i getRect();

    IRecipeCategory<R> getRecipeCategory();

    R getRecipe();
}
