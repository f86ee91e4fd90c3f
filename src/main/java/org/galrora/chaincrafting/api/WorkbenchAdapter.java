/*
 * Plugs another workbench into chain crafting: supports tests a player, then the adapter builds a
 * server-side context or reports that player's sources.
 */
package org.galrora.chaincrafting.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;

public interface WorkbenchAdapter {
    boolean supports(Player player);

    ChainCraftingContext create(ServerPlayer player);

    ChainCraftingContext.Sources sources(Player player);
}
