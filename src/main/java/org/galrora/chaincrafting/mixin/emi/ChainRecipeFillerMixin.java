/*
 * Makes EMI choose the chain-crafting handler on the player's open container screen. One injection
 * moves ChainCraftingEmi.HANDLER to the front of EMI's handler list. The other short-circuits the
 * first-valid-handler lookup for recipes that ChainCraftingEmi.supports accepts. Both act only
 * when the screen's m_6262_() result is the same object as player.f_36096_.
 */
package org.galrora.chaincrafting.mixin.emi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;

import org.galrora.chaincrafting.integration.emi.ChainCraftingEmi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.emi.emi.registry.EmiRecipeFiller", remap = false)
public abstract class ChainRecipeFillerMixin {

    @Inject(method = "getAllHandlers", at = @At("RETURN"), cancellable = true)
    private static void galrora$prioritize(AbstractContainerScreen<?> screen,
                                           CallbackInfoReturnable<List<EmiRecipeHandler<?>>> callback) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // If the player or screen is null, the screen does not match the player, or
        // ChainCraftingEmi.active() is false, EMI's list is returned unchanged.
        if (player == null || screen == null || screen.m_6262_() != player.f_36096_ || !ChainCraftingEmi.active()) {
            return;
        }

        // A new list puts HANDLER first and then keeps the others in their original order,
        // dropping any earlier HANDLER entry so it appears once. For example, [A, HANDLER, B]
        // becomes [HANDLER, A, B].
        List<EmiRecipeHandler<?>> handlers = new ArrayList<>();
        handlers.add(ChainCraftingEmi.HANDLER);
        for (EmiRecipeHandler<?> handler : callback.getReturnValue()) {
            if (handler != ChainCraftingEmi.HANDLER) {
                handlers.add(handler);
            }
        }
        callback.setReturnValue(handlers);
    }

    /**
     * Setting a value at HEAD cancels EMI's own search; when the checks fail no value is set and
     * EMI searches as usual.
     */
    @Inject(method = "getFirstValidHandler", at = @At("HEAD"), cancellable = true)
    private static void galrora$handler(EmiRecipe recipe, AbstractContainerScreen<?> screen,
                                        CallbackInfoReturnable<EmiRecipeHandler<?>> callback) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && screen != null && screen.m_6262_() == player.f_36096_ &&
                ChainCraftingEmi.supports(recipe)) {
            callback.setReturnValue(ChainCraftingEmi.HANDLER);
        }
    }
}
