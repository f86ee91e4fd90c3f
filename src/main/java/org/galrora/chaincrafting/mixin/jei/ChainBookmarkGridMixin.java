/*
 * Keeps a cached count of the wide row slots that fit inside the grid area, recomputed whenever
 * JEI updates the bounds. While bookmark groups are expanded and this grid is the bookmark grid,
 * it reports that count as the grid size and 1 as the column count. It reads the renderer's slots
 * by field name through JeiInternals.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.List;

import mezz.jei.common.util.ImmutableRect2i;

import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.JeiInternals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// While bookmark groups are expanded, the bookmark grid is sized as a single column of wide rows.
@Pseudo
@Mixin(targets = {"mezz.jei.gui.overlay.IngredientGrid", "mezz.jei.gui.overlay.ingredients.IngredientGrid"}, remap = false)
public abstract class ChainBookmarkGridMixin {

    @Shadow
    private ImmutableRect2i area;

    // This count is set only in updateBounds, so it stays 0 until the first bounds update.
    @Unique
    private int galrora$rowCapacity;

    @Inject(method = "updateBounds", at = @At("RETURN"))
    private void galrora$bounds(CallbackInfo callback) {
        Object renderer = JeiInternals.field(this, "ingredientListRenderer");
        List<?> slots = (List<?>) JeiInternals.field(renderer, "slots");
        // Counts the wide slots built for the area's width that are not blocked and lie fully
        // within the area's vertical span. With area y 10 and height 50 (bottom 60), a slot at y
        // 40 with height 18 ends at 58 and counts, but one at y 45 ends at 63 and does not.
        galrora$rowCapacity = (int) ChainBookmarkGroups.wideSlots(slots, area.width()).stream()
                .filter(slot -> !JeiInternals.blocked(slot))
                .filter(slot -> JeiInternals.area(slot).y() >= area.y() &&
                        JeiInternals.area(slot).y() + JeiInternals.area(slot).height() <= area.y() + area.height())
                .count();
    }

    @Inject(method = "size()I", at = @At("RETURN"), cancellable = true)
    private void galrora$capacity(CallbackInfoReturnable<Integer> callback) {
        if (ChainBookmarkGroups.expanded() && JeiInternals.isBookmarkGrid(this)) {
            callback.setReturnValue(galrora$rowCapacity);
        }
    }

    // With require = 0, a target that lacks getColumnCount skips this injection instead of failing
    // to load.
    @Inject(method = "getColumnCount()I", at = @At("RETURN"), cancellable = true, require = 0)
    private void galrora$columns(CallbackInfoReturnable<Integer> callback) {
        if (ChainBookmarkGroups.expanded() && JeiInternals.isBookmarkGrid(this)) {
            callback.setReturnValue(1);
        }
    }
}
