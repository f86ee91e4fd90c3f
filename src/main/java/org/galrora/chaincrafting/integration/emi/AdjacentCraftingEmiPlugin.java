/*
 * Registers an EMI recipe handler for the AdjacentCraftingMenu type that reuses EMI's standard
 * crafting handler. Its ingredient sources are the menu's slots, except the first.
 */
package org.galrora.chaincrafting.integration.emi;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.handler.CraftingRecipeHandler;

import java.util.List;

import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;

import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;

@EmiEntrypoint
public final class AdjacentCraftingEmiPlugin implements EmiPlugin {

    @Override
    public void register(EmiRegistry registry) {
        registry.addRecipeHandler(AdjacentCraftingMenu.TYPE.get(), new CraftingRecipeHandler() {

            @Override
            public List<Slot> getInputSources(CraftingMenu menu) {
                // Skips slot index 0 and offers every later slot as an input source. On a menu
                // with a single slot, this gives an empty list.
                return menu.f_38839_.subList(1, menu.f_38839_.size());
            }
        });
    }
}
