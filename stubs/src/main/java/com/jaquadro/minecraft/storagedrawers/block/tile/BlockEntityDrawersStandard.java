// Stand-in for Storage Drawers' BlockEntityDrawersStandard: the block's drawer group, offered as an item handler.
package com.jaquadro.minecraft.storagedrawers.block.tile;

import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawer;
import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawerGroup;
import com.jaquadro.minecraft.storagedrawers.api.storage.StandardDrawerGroup;
import com.jaquadro.minecraft.storagedrawers.capabilities.DrawerItemHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntityDrawersStandard extends BlockEntity implements IDrawerGroup {
    private static final BlockEntityType<BlockEntityDrawersStandard> TYPE = new BlockEntityType<>();
    private final StandardDrawerGroup group;
    private final LazyOptional<DrawerItemHandler> handler = LazyOptional.of(() -> new DrawerItemHandler(this));

    public BlockEntityDrawersStandard(BlockPos pos, BlockState state, int drawerCount, int stackCapacity) {
        super(TYPE, pos, state);
        group = new StandardDrawerGroup(drawerCount, stackCapacity);
    }

    @Override
    public IDrawer getDrawer(int slot) {
        return group.getDrawer(slot);
    }

    @Override
    public int[] getAccessibleDrawerSlots() {
        return group.getAccessibleDrawerSlots();
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER && !f_58859_ ? handler.cast() : super.getCapability(cap, side);
    }
}
