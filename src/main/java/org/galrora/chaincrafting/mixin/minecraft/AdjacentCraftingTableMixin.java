/*
 * Intercepts the crafting table's use handler at its start so the adjacent crafting menu can open
 * instead of vanilla's. When the block-state check passes, the player is a ServerPlayer and
 * AdjacentCraftingMenu.open reports success for the clicked position, the vanilla handler is
 * cancelled with CONSUME. Otherwise vanilla's use runs unchanged.
 */
package org.galrora.chaincrafting.mixin.minecraft;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingTableBlock.class)
public abstract class AdjacentCraftingTableMixin {

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void galrora$openAdjacent(BlockState state, Level level, BlockPos pos,
                                      Player player, InteractionHand hand,
                                      BlockHitResult hit,
                                      CallbackInfoReturnable<InteractionResult> cir) {
        // The checks short-circuit in order, so open is attempted only after the state check
        // passes and only for a server-side player.
        if (state.m_60713_(Blocks.f_50091_)
            && player instanceof ServerPlayer serverPlayer
            && AdjacentCraftingMenu.open(serverPlayer, pos)) {
            player.m_36220_(Stats.f_12967_);
            // Setting a return value on the cancellable callback makes use return CONSUME at once,
            // so vanilla's own handling never runs.
            cir.setReturnValue(InteractionResult.CONSUME);
        }
    }
}
