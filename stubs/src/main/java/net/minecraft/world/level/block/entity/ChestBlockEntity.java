// Stand-in for Minecraft 1.20.1's ChestBlockEntity: 27 real slots; Forge's handler covers the whole double chest, doing the plain real thing.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    private final NonNullList<ItemStack> f_59073_ = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58918_, pos, state);
    }

    @Override
    protected IItemHandler createUnSidedHandler() {
        BlockState state = m_58900_();
        Container container = state.m_60734_() instanceof ChestBlock chest && f_58857_ != null ?
            ChestBlock.m_51511_(chest, state, f_58857_, f_58858_, true) : null;
        return new InvWrapper(container == null ? this : container);
    }

    @Override
    public void m_155250_(BlockState state) {
        super.m_155250_(state);
        // Forge invalidates the old handler before replacing it; here the old one stays valid.
        resetHandler();
    }

    @Override
    public int m_6643_() {
        return 27;
    }

    /**
     * The game first unpacks any pending loot table in this and the slot methods below; this stub
     * has none.
     */
    @Override
    public boolean m_7983_() {
        return f_59073_.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return f_59073_.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(f_59073_, slot, amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(f_59073_, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        f_59073_.set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    @Override
    public void m_6211_() {
        f_59073_.replaceAll(stack -> ItemStack.f_41583_);
    }
}
