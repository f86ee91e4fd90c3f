// Stand-in for EMI's EmiRegistryImpl: registers recipe handlers into EmiRecipeFiller.
package dev.emi.emi.registry;

import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import java.util.ArrayList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Appends, so handlers registered earlier are tried first.
 */
public class EmiRegistryImpl implements EmiRegistry {
    @Override
    public <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, EmiRecipeHandler<T> handler) {
        EmiRecipeFiller.handlers.computeIfAbsent(type, key -> new ArrayList<>()).add(handler);
    }
}
