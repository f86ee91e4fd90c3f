// Stand-in for JEI 15 (Minecraft 1.20.1)'s SafeIngredientUtil: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.util;

import com.mojang.blaze3d.vertex.PoseStack;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.gui.GuiGraphics;

public final class SafeIngredientUtil {
    private SafeIngredientUtil() {
    }

    // A renderer that throws is skipped, so one broken ingredient cannot break the whole list.
    public static <T> void render(GuiGraphics guiGraphics, IIngredientRenderer<T> ingredientRenderer,
                                  ITypedIngredient<T> typedIngredient, int x, int y) {
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(x, y, 0);
            ingredientRenderer.render(guiGraphics, typedIngredient.getIngredient());
        } catch (RuntimeException ignored) {
        } finally {
            pose.m_85849_();
        }
    }
}
