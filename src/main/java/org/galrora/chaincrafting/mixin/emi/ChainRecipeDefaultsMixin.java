/*
 * Calls ChainCraftingEmi.changed() after any of EMI's BoM goal, resolution, recipe or reload
 * methods finishes.
 */
package org.galrora.chaincrafting.mixin.emi;

import org.galrora.chaincrafting.integration.emi.ChainCraftingEmi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.emi.emi.bom.BoM", remap = false)
public abstract class ChainRecipeDefaultsMixin {

    /**
     * At RETURN the notification runs only after each listed method has finished, so listeners see
     * the updated BoM state.
     */
    @Inject(method = {"setGoal", "addResolution", "addRecipe", "removeRecipe", "reload"}, at = @At("RETURN"))
    private static void galrora$changed(CallbackInfo callback) {
        ChainCraftingEmi.changed();
    }
}
