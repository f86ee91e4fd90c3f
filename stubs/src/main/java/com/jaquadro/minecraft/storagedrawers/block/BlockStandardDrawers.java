// Stand-in for Storage Drawers' BlockStandardDrawers: a drawers block of a number of drawers, each holding some stacks.
package com.jaquadro.minecraft.storagedrawers.block;

import com.jaquadro.minecraft.storagedrawers.block.tile.BlockEntityDrawersStandard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStandardDrawers extends Block implements EntityBlock {
    private final int drawerCount;
    private final int stackCapacity;

    public BlockStandardDrawers(int drawerCount, int stackCapacity) {
        this.drawerCount = drawerCount;
        this.stackCapacity = stackCapacity;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BlockEntityDrawersStandard(pos, state, drawerCount, stackCapacity);
    }
}
