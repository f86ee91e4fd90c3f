// Stand-in for KubeJS's KubeJSCraftingRecipe: remainders decided by the recipe's ingredient actions.
package dev.latvian.mods.kubejs.recipe.special;

import dev.latvian.mods.kubejs.recipe.ingredientaction.IngredientAction;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Fills one remainder per container slot through IngredientAction.getRemaining, in slot order.
 */
public interface KubeJSCraftingRecipe {
    List<IngredientAction> kjs$getIngredientActions();

    default NonNullList<ItemStack> kjs$getRemainingItems(CraftingContainer container) {
        var remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < remaining.size(); i++) remaining.set(i, IngredientAction.getRemaining(container, i, kjs$getIngredientActions()));
        return remaining;
    }
}
