/*
 * Wraps JEI's VanillaPlugin call that registers recipe click areas. Every screen class except
 * CraftingScreen is registered exactly as JEI asked. For CraftingScreen, a container handler
 * computes the area per screen instance instead of using one fixed area.
 */
package org.galrora.chaincrafting.mixin.jei;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.gui.screens.inventory.CraftingScreen;

import org.galrora.chaincrafting.client.crafting.AdjacentCraftingScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Replaces the crafting screen's recipe click area with one that is shifted for adjacent crafting screens.
@Mixin(value = VanillaPlugin.class, remap = false)
public abstract class AdjacentCraftingGuiMixin {

    /**
     * The wrapped addRecipeClickArea call is held in original, so skipping original.call means JEI
     * never registers that area.
     */
    @WrapOperation(
            method = "registerGuiHandlers",
            at = @At(value = "INVOKE", target = "Lmezz/jei/api/registration/IGuiHandlerRegistration;addRecipeClickArea(Ljava/lang/Class;IIII[Lmezz/jei/api/recipe/RecipeType;)V")
    )
    private void galrora$craftingArrow(
            IGuiHandlerRegistration registration, Class<?> screenClass, int x, int y, int width, int height,
            RecipeType<?>[] types, Operation<Void> original) {
        // Only the exact CraftingScreen class is redirected, so JEI's original arguments still
        // reach every other screen.
        if (screenClass != CraftingScreen.class) {
            original.call(registration, screenClass, x, y, width, height, types);
            return;
        }

        // The captured x, y, width, height and types are reused on every query, so the area
        // follows whichever CraftingScreen instance is asking.
        registration.addGuiContainerHandler(CraftingScreen.class, new IGuiContainerHandler<>() {

            @Override
            public List<IGuiClickableArea> getGuiClickableAreas(CraftingScreen screen, double mouseX, double mouseY) {
                boolean adjacent = screen instanceof AdjacentCraftingScreen;
                // Narrow adjacent screens with the recipe book open have no room for the arrow
                if (adjacent && screen.f_96543_ < 505 && screen.m_5564_().m_100385_()) return List.of();
                // Adjacent screens shift the area right by 126; for example, an x of 88 becomes
                // 214 on an adjacent screen and stays 88 otherwise.
                return List.of(IGuiClickableArea.createBasic(x + (adjacent ? 126 : 0), y, width, height, types));
            }
        });
    }
}
