// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeTransferRegistration: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IRecipeTransferRegistration {
    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferInfo<C, R> recipeTransferInfo);
}
