/*
 * Intercepts JEI's static transfer helper at its start. For eligible crafting recipes it returns
 * ChainCraftingJei.transfer's result in place of JEI's own transfer. @Pseudo lets the mixin load
 * even when the target class is absent.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.client.crafting.ChainCraftingClient;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes supported crafting recipe transfers through the chain crafting planner.
 */
@Pseudo
@Mixin(targets = "mezz.jei.common.transfer.RecipeTransferUtil", remap = false)
public abstract class ChainRecipeTransferMixin {

    @Inject(method = "transferRecipe(Lmezz/jei/api/recipe/transfer/IRecipeTransferManager;Lnet/minecraft/world/inventory/AbstractContainerMenu;Lmezz/jei/api/gui/IRecipeLayoutDrawable;Lnet/minecraft/world/entity/player/Player;ZZ)Ljava/util/Optional;",
            at = @At("HEAD"), cancellable = true)
    private static void galrora$subtree(IRecipeTransferManager manager, AbstractContainerMenu menu,
                                        IRecipeLayoutDrawable<?> layout, Player player, boolean maximum,
                                        boolean execute, CallbackInfoReturnable<Optional<IRecipeTransferError>> callback) {
        // Leaves JEI in charge when native mode is off, when the player's field does not reference
        // the very menu passed in, or when the recipe is not a crafting recipe.
        if (!ChainCraftingJei.nativeEnabled() || player.f_36096_ != menu || !(layout.getRecipe() instanceof CraftingRecipe recipe)) return;
        if (!ChainCraftingPlanner.nativeSupported(recipe)) return;
        // A natively supported recipe is taken over if the planner supports it outright or the
        // client recipe index has a native entry for the key from m_6423_. Otherwise JEI's
        // transfer runs as usual.
        if (ChainCraftingPlanner.supported(recipe) || ChainCraftingClient.recipeIndex().nativeRecipe(recipe.m_6423_()) != null) {
            // Setting the return value on this cancellable callback skips the rest of JEI's
            // method. The maximum and execute flags pass through unchanged.
            callback.setReturnValue(ChainCraftingJei.transfer(recipe, layout, maximum, execute));
        }
    }
}
