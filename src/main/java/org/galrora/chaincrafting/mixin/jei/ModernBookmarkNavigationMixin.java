/*
 * Adjusts the bookmark grid while bookmark groups are expanded by re-running JEI's calculateLayout
 * with a scaled ingredient count. Two injections target the two calculateLayout signatures, with
 * and without a mouse point. The group's min of 1 with require 0 means at least one of them must
 * apply. Both delegate to galrora$layout, which calls calculateLayout on this object reflectively.
 * The galrora$sizing flag keeps those nested calls from re-entering the adjustment.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.List;
import java.util.Set;

import mezz.jei.common.util.ImmutablePoint2i;
import mezz.jei.common.util.ImmutableRect2i;

import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.JeiInternals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation", remap = false)
public abstract class ModernBookmarkNavigationMixin {

    /**
     * True only while galrora$layout runs, so that nested calculateLayout results return
     * untouched.
     */
    @Unique
    private boolean galrora$sizing;

    @Group(name = "native_layout", min = 1)
    @Inject(method = "calculateLayout(Lmezz/jei/common/util/ImmutableRect2i;Ljava/util/Set;Lmezz/jei/common/util/ImmutablePoint2i;I)Lmezz/jei/gui/overlay/ingredients/IngredientGridWithNavigationLayout;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void galrora$legacyRows(ImmutableRect2i available, Set<ImmutableRect2i> exclusions, ImmutablePoint2i mouse,
                                    int ingredientCount, CallbackInfoReturnable<Object> callback) {
        galrora$layout(available, exclusions, mouse, ingredientCount, callback, true);
    }

    @Group(name = "native_layout", min = 1)
    @Inject(method = "calculateLayout(Lmezz/jei/common/util/ImmutableRect2i;Ljava/util/Set;I)Lmezz/jei/gui/overlay/ingredients/IngredientGridWithNavigationLayout;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void galrora$modernRows(ImmutableRect2i available, Set<ImmutableRect2i> exclusions, int ingredientCount,
                                    CallbackInfoReturnable<Object> callback) {
        galrora$layout(available, exclusions, null, ingredientCount, callback, false);
    }

    @Unique
    private void galrora$layout(ImmutableRect2i available, Set<ImmutableRect2i> exclusions, ImmutablePoint2i mouse,
                                int ingredientCount, CallbackInfoReturnable<Object> callback, boolean mouseArgument) {
        // Acts only on the bookmark grid, only when groups are expanded, and never on its own
        // nested calls.
        if (galrora$sizing || !ChainBookmarkGroups.expanded() || !JeiInternals.isBookmarkContents(this)) return;
        galrora$sizing = true;
        try {
            // JEI's row count is area-driven, yet the final area depends on that count. Recompute up to four times
            // until the grid area stops changing.
            Object layout = callback.getReturnValue();
            for (int attempt = 0; attempt < 4; attempt++) {
                ImmutableRect2i area = (ImmutableRect2i) JeiInternals.call(layout, "ingredientGridArea");
                List<?> slots = JeiInternals.layoutSlots(JeiInternals.field(this, "ingredientGrid"), area, exclusions, mouse);
                // Counts the unblocked slots in the current area, with a minimum of 1.
                int normal = Math.max(1, (int) slots.stream().filter(slot -> !JeiInternals.blocked(slot)).count());
                // Counts the unblocked slots left once wideSlots regroups them for the area's
                // width, also with a minimum of 1 so the division below cannot be by zero.
                int rows = Math.max(1, (int) ChainBookmarkGroups.wideSlots(slots, area.width()).stream()
                        .filter(slot -> !JeiInternals.blocked(slot)).count());
                // A ceiling of ingredientCount × normal / rows, computed in long and capped at
                // Integer.MAX_VALUE. For example, 10 ingredients with 20 normal slots and 8 rows
                // gives (200 + 7) / 8 = 25.
                int scaled = (int) Math.min(Integer.MAX_VALUE, ((long) ingredientCount * normal + rows - 1) / rows);
                Object next = mouseArgument
                        ? JeiInternals.call(this, "calculateLayout", available, exclusions, mouse, scaled)
                        : JeiInternals.call(this, "calculateLayout", available, exclusions, scaled);
                layout = next;
                // Stops once the new area equals the one the count was based on. If the area never
                // settles, the fourth layout is used anyway.
                if (area.equals(JeiInternals.call(next, "ingredientGridArea"))) break;
            }
            callback.setReturnValue(layout);
        } finally {
            // Resets in finally so that a reflective failure cannot leave later layouts
            // unadjusted.
            galrora$sizing = false;
        }
    }
}
