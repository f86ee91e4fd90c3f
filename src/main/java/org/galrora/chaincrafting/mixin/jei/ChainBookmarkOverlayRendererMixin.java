/*
 * Checks each slot as JEI adds its render element. When ChainBookmarkGroups.renderRow returns a
 * drawable for that slot, the drawable is appended to renderOverlays at the slot's render position
 * and JEI's own element is skipped. Slots without a row render normally.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.List;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.common.gui.elements.OffsetDrawable;
import mezz.jei.common.util.ImmutableRect2i;

import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.JeiInternals;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Slots that belong to a bookmark group row are drawn as that row's overlay instead of a single ingredient.
@Pseudo
@Mixin(targets = {"mezz.jei.gui.overlay.IngredientListRenderer", "mezz.jei.gui.overlay.ingredients.IngredientListRenderer"}, remap = false)
public abstract class ChainBookmarkOverlayRendererMixin {

    // ViewerMixinSelector applies this mixin only when the target declares a field named
    // renderOverlays.
    @Shadow
    @Final
    private List<IDrawable> renderOverlays;

    @Inject(method = "addRenderElement", at = @At("HEAD"), cancellable = true)
    private void galrora$drawRow(@Coerce Object slot, CallbackInfo callback) {
        IDrawable row = ChainBookmarkGroups.renderRow(slot);
        // A null row means the slot is not part of a group row, and JEI draws it as usual.
        if (row == null) return;
        // The drawable is offset by the slot's render area; for a slot at (40, 60), the row is
        // drawn starting at (40, 60).
        ImmutableRect2i area = (ImmutableRect2i) JeiInternals.call(slot, "getRenderArea");
        renderOverlays.add(OffsetDrawable.create(row, area.x(), area.y()));
        callback.cancel();
    }
}
