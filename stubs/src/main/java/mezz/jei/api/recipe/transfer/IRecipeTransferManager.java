// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeTransferManager: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.recipe.transfer;

import java.util.Optional;

import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IRecipeTransferManager {
    <C extends AbstractContainerMenu, R> Optional<IRecipeTransferHandler<C, R>> getRecipeTransferHandler(
            C container, IRecipeCategory<R> recipeCategory);
}
