// Stand-in for KubeJS's ReplaceAction: the input is replaced by a copy of a fixed stack.
package dev.latvian.mods.kubejs.recipe.ingredientaction;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

public class ReplaceAction extends IngredientAction {
    public final ItemStack item;

    public ReplaceAction(ItemStack item) {
        this.item = item;
    }

    @Override
    public ItemStack transform(ItemStack old, int index, CraftingContainer container) {
        return item.m_41777_();
    }
}
