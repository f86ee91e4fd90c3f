package org.galrora.chaincrafting.mixin.minecraft;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.world.inventory.RecipeBookMenu;

import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(RecipeBookComponent.class)
public abstract class AdjacentRecipeBookMixin {

    @Shadow
    protected RecipeBookMenu<?> f_100271_;

    /// Shifts the recipe book's offset when the open menu is the adjacent
    /// crafting menu, so it clears the extra panel.
    @ModifyConstant(method = { "initVisuals", "isOffsetNextToMainGUI" }, constant = @Constant(intValue = 86))
    private int galrora$offsetForAdjacentPanel(int original) {
        // The same substitution applies in both targeted methods so they agree; 86 becomes 149
        // only while f_100271_ is an AdjacentCraftingMenu.
        return (Object) f_100271_ instanceof AdjacentCraftingMenu ? original + 63 : original;
    }
}
