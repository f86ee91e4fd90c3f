// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeTransferService: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.transfer;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class RecipeTransferService {
    private static final IRecipeTransferError NO_HANDLER = () -> IRecipeTransferError.Type.INTERNAL;
    private final IRecipeTransferManager recipeTransferManager;

    public RecipeTransferService(IRecipeTransferManager recipeTransferManager) {
        this.recipeTransferManager = recipeTransferManager;
    }

    public <C extends AbstractContainerMenu, R> Optional<IRecipeTransferError> transferRecipe(
            AbstractContainerScreen<C> screen, IRecipeLayoutDrawable<R> recipeLayout, Player player,
            boolean maxTransfer, boolean doTransfer) {
        C menu = screen.m_6262_();
        return recipeTransferManager.getRecipeTransferHandler(menu, recipeLayout.getRecipeCategory())
                .map(handler -> Optional.ofNullable(handler.transferRecipe(menu, recipeLayout.getRecipe(),
                        recipeLayout.getRecipeSlotsView(), player, maxTransfer, doTransfer)))
                .orElse(Optional.of(NO_HANDLER));
    }
}
