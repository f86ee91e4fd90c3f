/*
 * Exposes CraftingMenu's static slotChangedCraftingGrid as galrora$refreshResult, so other code
 * can recompute the result for a given menu, grid and result container.
 */
package org.galrora.chaincrafting.mixin.minecraft;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CraftingMenu.class)
public interface ChainCraftingResultAccessor {

    @Invoker("slotChangedCraftingGrid")
    static void galrora$refreshResult(AbstractContainerMenu menu, Level level, Player player,
                                      CraftingContainer grid, ResultContainer result) {
        // Mixin replaces this body with the target call; the throw is reached only if the invoker
        // is not applied.
        throw new AssertionError();
    }
}
