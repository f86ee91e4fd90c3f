// Stand-in for KubeJS's ShapedKubeJSRecipe: a shaped recipe whose remainders follow its ingredient actions.
package dev.latvian.mods.kubejs.recipe.special;

import dev.latvian.mods.kubejs.recipe.ingredientaction.IngredientAction;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * Rebuilt from the original recipe's values, it keeps the given actions, and its NonNullList
 * override delegates to kjs$getRemainingItems.
 */
public class ShapedKubeJSRecipe extends ShapedRecipe implements KubeJSCraftingRecipe {
    private final List<IngredientAction> ingredientActions;

    public ShapedKubeJSRecipe(ShapedRecipe original, List<IngredientAction> ingredientActions) {
        super(original.m_6423_(), original.m_6076_(), original.m_245232_(), original.m_44220_(), original.m_44221_(),
                original.m_7527_(), original.m_8043_(null));
        this.ingredientActions = ingredientActions;
    }

    @Override
    public List<IngredientAction> kjs$getIngredientActions() {
        return ingredientActions;
    }

    @Override
    public NonNullList<ItemStack> m_7457_(CraftingContainer container) {
        return kjs$getRemainingItems(container);
    }
}
