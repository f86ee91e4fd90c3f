/*
 * Records the state of a crafting context so that a later matches() call can tell whether the
 * menu, inventory, grid, carried stack or protection policy changed since. capture reads the
 * inventory through context.inventory.capture and takes the grid and carried stacks through
 * m_41777_. matches compares each part in turn.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/// Captured menu, inventory, grid, carried stack and protection policy, used to detect whether
/// anything changed since the capture.
record ChainCraftingSnapshot(AbstractContainerMenu menu, List<ItemStack> inventory, List<ItemStack> grid,
                             ItemStack carried, List<ChainCraftingInventory.SourceState> sources,
                             ChainCraftingProtection.Policy protection) {
    static ChainCraftingSnapshot capture(ChainCraftingContext context) {
        return capture(context, List.of());
    }
    /**
     * reuse is passed unchanged to context.inventory.capture.
     */
    static ChainCraftingSnapshot capture(ChainCraftingContext context, List<ItemStack> reuse) {
        var capture = context.inventory.capture(reuse);
        return new ChainCraftingSnapshot(context.menu, capture.inventory(),
                context.grid.stream().map(slot -> slot.m_7993_().m_41777_()).toList(),
                context.menu.m_142621_().m_41777_(), capture.sources(), context.inventory.protection());
    }
    boolean matches(ChainCraftingContext context) {
        // The menu must be the same object. These cheaper checks run before the per-slot stack
        // comparisons.
        if (menu != context.menu || !protection.equals(context.inventory.protection()) ||
                grid.size() != context.grid.size() || !context.inventory.matches(inventory, sources))
            return false;
        // Grid slots are compared by position with m_41728_.
        for (int i = 0; i < grid.size(); i++) if (!ItemStack.m_41728_(
                grid.get(i), context.grid.get(i).m_7993_())) return false;
        return ItemStack.m_41728_(carried, context.menu.m_142621_());
    }
}
