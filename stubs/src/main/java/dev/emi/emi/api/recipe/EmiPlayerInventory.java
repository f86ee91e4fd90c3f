// Stand-in for EMI's EmiPlayerInventory: merged stack amounts and a real "enough inputs" check.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmiPlayerInventory {
    private final Map<EmiStack, Long> inventory = new HashMap<>();

    public EmiPlayerInventory(List<EmiStack> stacks) {
        for (EmiStack stack : stacks) {
            if (stack.getAmount() > 0 && !stack.getItemStack().m_41619_()) inventory.merge(stack, stack.getAmount(), Long::sum);
        }
    }

    public boolean canCraft(EmiRecipe recipe) {
        Map<EmiStack, Long> left = new HashMap<>(inventory);
        for (EmiIngredient input : recipe.getInputs()) {
            if (input.getEmiStacks().stream().allMatch(stack -> stack.getItemStack().m_41619_())) continue;
            long need = input.getAmount();
            EmiStack use = input.getEmiStacks().stream().filter(stack -> left.getOrDefault(stack, 0L) >= need)
                    .findFirst().orElse(null);
            if (use == null) return false;
            left.merge(use, -need, Long::sum);
        }
        return true;
    }
}
