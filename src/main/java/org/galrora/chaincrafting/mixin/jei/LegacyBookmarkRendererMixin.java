/*
 * For bookmark elements that ChainBookmarkGroups.wide accepts, swaps JEI's renderable for one
 * built by JeiInternals.legacyRenderable, and lets all other elements through unchanged.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.List;

import mezz.jei.gui.overlay.elements.IElement;

import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.JeiInternals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.gui.overlay.IngredientListRenderer", remap = false)
public abstract class LegacyBookmarkRendererMixin {

    @Inject(method = "createRenderableElement", at = @At("HEAD"), cancellable = true)
    private void galrora$renderable(IElement<?> element, CallbackInfoReturnable<Object> callback) {
        // The element is wrapped in a one-element list because wide takes a list.
        if (ChainBookmarkGroups.wide(List.of(element))) {
            callback.setReturnValue(JeiInternals.legacyRenderable(element, this));
        }
    }
}
