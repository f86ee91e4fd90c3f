/*
 * Tracks whether the shared slots list currently holds wide rows (galrora$wide) and keeps a
 * snapshot of the regular slots (galrora$regular). Each set call compares the new elements' wide
 * flag with the current mode and swaps the list contents only when the mode changes. Calling clear
 * resets both fields.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.List;

import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.JeiInternals;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Swaps the renderer's slots for wide row slots while grouped elements are shown, and restores the regular slots afterwards.
@Pseudo
@Mixin(targets = {"mezz.jei.gui.overlay.IngredientListRenderer", "mezz.jei.gui.overlay.ingredients.IngredientListRenderer"}, remap = false)
public abstract class ChainBookmarkRendererMixin {

    @Shadow
    @Final
    private List<Object> slots;

    // This snapshot is empty until the first switch to wide mode and is reset by clear.
    @Unique
    private List<Object> galrora$regular = List.of();

    @Unique
    private boolean galrora$wide;

    @Inject(method = "clear", at = @At("RETURN"))
    private void galrora$clear(CallbackInfo callback) {
        galrora$regular = List.of();
        galrora$wide = false;
    }

    @Inject(method = "set", at = @At("HEAD"))
    private void galrora$rows(int start, List<?> elements, CallbackInfo callback) {
        boolean wide = ChainBookmarkGroups.wide(elements);
        // Skipping when the mode is unchanged keeps wide slots from being snapshotted as if they
        // were the regular ones.
        if (wide == galrora$wide) return;

        galrora$wide = wide;
        if (wide) {
            // The snapshot must be taken before slots is cleared, because the same list object is
            // emptied and refilled in place.
            galrora$regular = List.copyOf(slots);
            // The width runs from the leftmost x to the rightmost right edge. Slots at x 10 and x
            // 100, each 18 wide, give 118 - 10 = 108. With no slots, both edges are 0.
            int left = slots.stream().mapToInt(slot -> JeiInternals.area(slot).x()).min().orElse(0);
            int right = slots.stream().mapToInt(slot -> JeiInternals.area(slot).x() + JeiInternals.area(slot).width())
                    .max().orElse(left);
            slots.clear();
            slots.addAll(ChainBookmarkGroups.wideSlots(galrora$regular, right - left));
        } else {
            // Leaving wide mode puts the snapshotted regular slots back.
            slots.clear();
            slots.addAll(galrora$regular);
        }
    }
}
