// Stand-in for EMI's crafting-table recipe handler: grid and player inventory as sources; a fill asks the server to fill the grid.
package dev.emi.emi.handler;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.network.EmiNetwork;
import dev.emi.emi.network.FillRecipeC2SPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Counts the items in slots 1 to 45 of the crafting menu, then tries min(amount, 64) batches,
 * counting down to one. For each input it picks the alternative with the most stock left that
 * covers the need and fits in one stack, and the first plan that works goes to the server with
 * slots 1 to 9 as targets.
 */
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
        CraftingMenu menu = context.getScreenHandler();
        List<Slot> sources = getInputSources(menu);
        Map<EmiStack, Long> stock = new HashMap<>();
        for (Slot slot : sources) if (slot.m_6657_()) stock.merge(EmiStack.of(slot.m_7993_()), (long) slot.m_7993_().m_41613_(), Long::sum);
        for (int batches = Math.min(context.getAmount(), 64); batches > 0; batches--) {
            List<ItemStack> stacks = stacks(recipe, new HashMap<>(stock), batches);
            if (stacks == null) continue;
            EmiNetwork.sendToServer(new FillRecipeC2SPacket(menu.f_38840_, sources.stream().map(slot -> slot.f_40219_).toList(),
                    IntStream.range(1, 10).boxed().toList(), stacks));
            return true;
        }
        return false;
    }

    private static List<ItemStack> stacks(EmiRecipe recipe, Map<EmiStack, Long> left, int batches) {
        List<ItemStack> stacks = new ArrayList<>();
        for (EmiIngredient input : recipe.getInputs()) {
            long need = input.getAmount() * batches;
            EmiStack use = null;
            for (EmiStack stack : input.getEmiStacks())
                if (!stack.getItemStack().m_41619_() && left.getOrDefault(stack, 0L) >= need && (use == null || left.get(stack) > left.get(use))) use = stack;
            if (use == null && input.getEmiStacks().stream().anyMatch(stack -> !stack.getItemStack().m_41619_())) return null;
            if (use != null && need > use.getItemStack().m_41741_()) return null;
            if (use != null) left.merge(use, -need, Long::sum);
            stacks.add(use == null ? ItemStack.f_41583_ : use.getItemStack().m_255036_((int) need));
        }
        return stacks;
    }
}
