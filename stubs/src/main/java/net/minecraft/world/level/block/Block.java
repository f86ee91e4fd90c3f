// Stand-in for Minecraft 1.20.1's Block (with BlockBehaviour's use/getMenuProvider/updateShape): only the members needed, doing the plain real thing.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class Block implements ItemLike {
    private BlockState f_49786_ = BlockState.of(this, Map.of());

    public static Block m_49814_(Item item) {
        return item instanceof BlockItem block ? block.m_40614_() : Blocks.f_50016_;
    }

    @Override
    public Item m_5456_() {
        return Item.f_41373_.getOrDefault(this, Items.f_41852_);
    }

    protected final void m_49959_(BlockState state) {
        this.f_49786_ = state;
    }

    public final BlockState m_49966_() {
        return f_49786_;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    /** The state after the neighbour in direction became neighbourState. */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbourState, Level level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }
}
