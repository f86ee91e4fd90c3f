/*
 * Performs the same takeover as the static-helper mixin, but on JEI's transfer service, which
 * receives a screen instead of a menu. Eligible crafting recipes get ChainCraftingJei.transfer's
 * result, and all other recipes continue into JEI's transfer. @Pseudo lets it load when the class
 * is absent.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.client.crafting.ChainCraftingClient;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.common.transfer.RecipeTransferService", remap = false)
public abstract class ModernRecipeTransferMixin {

    @Inject(method = "transferRecipe(Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;Lmezz/jei/api/gui/IRecipeLayoutDrawable;Lnet/minecraft/world/entity/player/Player;ZZ)Ljava/util/Optional;",
            at = @At("HEAD"), cancellable = true)
    private void galrora$subtree(AbstractContainerScreen<?> screen, IRecipeLayoutDrawable<?> layout, Player player,
                                 boolean maximum, boolean execute, CallbackInfoReturnable<Optional<IRecipeTransferError>> callback) {
        // The player's field must reference the same object that the screen's m_6262_ returns.
        // Native mode and a crafting recipe are also required.
        if (!ChainCraftingJei.nativeEnabled() || player.f_36096_ != screen.m_6262_() || !(layout.getRecipe() instanceof CraftingRecipe recipe)) return;
        if (!ChainCraftingPlanner.nativeSupported(recipe)) return;
        // Takes over when the planner supports the recipe or the client index has a native entry
        // for its m_6423_ key.
        if (ChainCraftingPlanner.supported(recipe) || ChainCraftingClient.recipeIndex().nativeRecipe(recipe.m_6423_()) != null) {
            // Setting the return value cancels JEI's method, and both flags pass through
            // unchanged.
            callback.setReturnValue(ChainCraftingJei.transfer(recipe, layout, maximum, execute));
        }
    }
}
