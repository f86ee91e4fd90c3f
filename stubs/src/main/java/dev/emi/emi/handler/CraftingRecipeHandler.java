// Stand-in for EMI's crafting-table recipe handler: grid plus player inventory as input sources.
package dev.emi.emi.handler;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiStack;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;

public class CraftingRecipeHandler implements EmiRecipeHandler<CraftingMenu> {
    public List<Slot> getInputSources(CraftingMenu menu) {
        return menu.f_38839_.subList(1, Math.min(46, menu.f_38839_.size()));
    }

    @Override
    public EmiPlayerInventory getInventory(AbstractContainerScreen<CraftingMenu> screen) {
        return new EmiPlayerInventory(getInputSources(screen.m_6262_()).stream().map(slot -> EmiStack.of(slot.m_7993_())).toList());
    }

    @Override
    public boolean supportsRecipe(EmiRecipe recipe) {
        return recipe.getInputs().size() <= 9;
    }

    @Override
    public boolean canCraft(EmiRecipe recipe, EmiCraftContext<CraftingMenu> context) {
        return context.getInventory().canCraft(recipe);
    }

    @Override
    public boolean craft(EmiRecipe recipe, EmiCraftContext<CraftingMenu> context) {
        // EMI fills the grid through a server packet; there is no EMI server side here.
        return false;
    }
}
