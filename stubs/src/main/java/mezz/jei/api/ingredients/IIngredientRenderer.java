// Stand-in for JEI 15 (Minecraft 1.20.1)'s IIngredientRenderer: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.ingredients;

import net.minecraft.client.gui.GuiGraphics;

public interface IIngredientRenderer<T> {
    void render(GuiGraphics guiGraphics, T ingredient);
}
