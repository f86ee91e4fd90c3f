// Stand-in for EMI's EmiIngredient: alternatives plus an amount.
package dev.emi.emi.api.stack;

import java.util.List;

public interface EmiIngredient {
    List<EmiStack> getEmiStacks();

    long getAmount();
}
