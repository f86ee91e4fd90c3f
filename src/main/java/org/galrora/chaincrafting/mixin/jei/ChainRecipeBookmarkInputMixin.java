/*
 * Asks ChainCraftingJei.bookmarkInput at the start of handleBookmark, passing the handler and the
 * input, and returns its result wrapped in an Optional when one is present.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.Optional;

import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Lets Chain handle bookmark input first; JEI's own handling runs only when Chain returns nothing.
@Pseudo
@Mixin(targets = "mezz.jei.gui.input.handlers.BookmarkInputHandler", remap = false)
public abstract class ChainRecipeBookmarkInputMixin {

    @Inject(method = "handleBookmark", at = @At("HEAD"), cancellable = true)
    private void galrora$bookmark(@Coerce Object input, @Coerce Object keys,
                                  CallbackInfoReturnable<Optional<?>> callback) {
        ChainCraftingJei.bookmarkInput(this, input).ifPresent(handler -> callback.setReturnValue(Optional.of(handler)));
    }
}
