// Stand-in for KubeJS's IngredientAction (with its IngredientActionFilter): a filtered transform of a crafting input's remainder.
package dev.latvian.mods.kubejs.recipe.ingredientaction;

import java.util.List;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The first action whose index and ingredient filters both pass transforms a one-item copy of the
 * slot; otherwise the slot gets the item's normal remainder, or empty.
 */
public abstract class IngredientAction {
    public int filterIndex = -1;
    public Ingredient filterIngredient;

    public boolean checkFilter(int index, ItemStack stack) {
        return (filterIndex == -1 || filterIndex == index) && (filterIngredient == null || filterIngredient.test(stack));
    }

    public abstract ItemStack transform(ItemStack old, int index, CraftingContainer container);

    public static ItemStack getRemaining(CraftingContainer container, int index, List<IngredientAction> actions) {
        var stack = container.m_8020_(index);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        for (var action : actions)
            if (action.checkFilter(index, stack)) return action.transform(stack.m_255036_(1), index, container);
        return stack.hasCraftingRemainingItem() ? stack.m_41720_().getCraftingRemainingItem(stack) : ItemStack.f_41583_;
    }
}
