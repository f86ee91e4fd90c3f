// Stand-in for KubeJS's DamageAction: the input takes damage and is gone once fully worn.
package dev.latvian.mods.kubejs.recipe.ingredientaction;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

public class DamageAction extends IngredientAction {
    public final int amount;

    public DamageAction(int amount) {
        this.amount = amount;
    }

    @Override
    public ItemStack transform(ItemStack old, int index, CraftingContainer container) {
        old.m_41721_(old.m_41773_() + amount);
        return old.m_41773_() >= old.m_41776_() ? ItemStack.f_41583_ : old;
    }
}
