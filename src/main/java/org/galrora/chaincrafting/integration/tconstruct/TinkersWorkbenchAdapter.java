/*
 * Exposes the Tinkers' Construct crafting station to chain crafting as a WorkbenchAdapter by
 * passing supports, create and sources straight to TinkersChainCrafting, whose create returns null
 * when the open menu does not fit.
 */
package org.galrora.chaincrafting.integration.tconstruct;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.galrora.chaincrafting.api.WorkbenchAdapter;
import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;

public final class TinkersWorkbenchAdapter implements WorkbenchAdapter {

    @Override
    public boolean supports(Player player) {
        return TinkersChainCrafting.supported(player);
    }

    @Override
    public ChainCraftingContext create(ServerPlayer player) {
        return TinkersChainCrafting.create(player);
    }

    @Override
    public ChainCraftingContext.Sources sources(Player player) {
        return TinkersChainCrafting.sources(player);
    }
}
