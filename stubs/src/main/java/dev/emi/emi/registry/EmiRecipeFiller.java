// Stand-in for EMI's EmiRecipeFiller: recipe handlers registered per menu type, and the lookups the mod's mixin targets.
package dev.emi.emi.registry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * A null screen, or a menu whose type lookup throws UnsupportedOperationException, gets no
 * handlers; otherwise the first supporting handler wins, or null.
 */
public class EmiRecipeFiller {
    public static Map<MenuType<?>, List<EmiRecipeHandler<?>>> handlers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> List<EmiRecipeHandler<T>> getAllHandlers(AbstractContainerScreen<T> screen) {
        if (screen == null) return List.of();
        MenuType<?> type;
        try {
            type = screen.m_6262_().m_6772_();
        } catch (UnsupportedOperationException e) {
            return List.of();
        }
        return (List<EmiRecipeHandler<T>>) (List<?>) handlers.getOrDefault(type, List.of());
    }

    public static <T extends AbstractContainerMenu> EmiRecipeHandler<T> getFirstValidHandler(EmiRecipe recipe, AbstractContainerScreen<T> screen) {
        for (EmiRecipeHandler<T> handler : getAllHandlers(screen)) {
            if (handler.supportsRecipe(recipe)) return handler;
        }
        return null;
    }
}
