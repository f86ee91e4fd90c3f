package org.galrora.chaincrafting.mixin.minecraft;

import net.minecraft.client.gui.screens.inventory.CraftingScreen;

import org.galrora.chaincrafting.client.crafting.AdjacentCraftingScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(CraftingScreen.class)
public abstract class AdjacentCraftingScreenMixin {

    /// Widens the width vanilla uses to place the recipe book, so the book
    /// makes room for the adjacent crafting panel.
    @ModifyConstant(method = "init", constant = @Constant(intValue = 379))
    private int galrora$recipeBookWidth(int original) {
        // The cast to Object lets instanceof compile against the mixin type; only an
        // AdjacentCraftingScreen gets 379 + 126 = 505.
        return ((Object) this instanceof AdjacentCraftingScreen) ? original + 126 : original;
    }
}
