// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeSlotDrawable: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui.ingredient;

import net.minecraft.client.renderer.Rect2i;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    Rect2i getRect();
}
