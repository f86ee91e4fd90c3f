// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeSlotView: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ITypedIngredient<?>> getAllIngredients();

    Optional<ITypedIngredient<?>> getDisplayedIngredient();

    default Stream<ItemStack> getItemStacks() {
        return getAllIngredients().map(ITypedIngredient::getItemStack).flatMap(Optional::stream);
    }

    default Optional<ItemStack> getDisplayedItemStack() {
        return getDisplayedIngredient().flatMap(ITypedIngredient::getItemStack);
    }
}
