// Stand-in for Minecraft 1.20.1's BaseContainerBlockEntity (Forge exposes it as an item handler): only the members needed, doing the plain real thing.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private LazyOptional<?> itemHandler = LazyOptional.of(this::createUnSidedHandler);
    /** The lock (LockCode's key): empty for none, else the name an item in the main hand must carry. */
    private String lockKey = "";

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Reads the saved data; here only the lock, from the "Lock" tag as the game stores it. */
    public void m_142466_(CompoundTag tag) {
        lockKey = tag.m_128461_("Lock");
    }

    public boolean m_7525_(Player player) {
        ItemStack held = player.m_150109_().m_36056_();
        return lockKey.isEmpty() || !held.m_41619_() && held.m_41788_() && lockKey.equals(held.m_41786_().getString());
    }

    protected IItemHandler createUnSidedHandler() {
        return new InvWrapper(this);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER && !f_58859_) return itemHandler.cast();
        return super.getCapability(cap, side);
    }

    protected void resetHandler() {
        itemHandler = LazyOptional.of(this::createUnSidedHandler);
    }

    @Override
    public boolean m_6542_(Player player) {
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this &&
            player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }
}
