/*
 * Calls ChainCraftingEmi.changed() when the material tree held in BoM.tree finishes recalculating.
 */
package org.galrora.chaincrafting.mixin.emi;

import dev.emi.emi.bom.BoM;

import org.galrora.chaincrafting.integration.emi.ChainCraftingEmi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.emi.emi.bom.MaterialTree", remap = false)
public abstract class ChainRecipeTreeMixin {

    @Inject(method = "recalculate", at = @At("RETURN"))
    private void galrora$changed(CallbackInfo callback) {
        // Every MaterialTree instance runs recalculate, so this identity check limits the
        // notification to the instance stored in BoM.tree.
        if ((Object) this == BoM.tree) {
            ChainCraftingEmi.changed();
        }
    }
}
