// Stand-in for Minecraft 1.20.1's BlockEntityType: only the members needed, doing the plain real thing.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private static final Map<BlockEntityType<?>, ResourceLocation> KEYS = new HashMap<>();
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = m_58956_("chest", new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.f_50087_)));
    public static final BlockEntityType<BlockEntity> f_58935_ = m_58956_("banner", new BlockEntityType<>(null, Set.of(Blocks.f_50414_, Blocks.f_50430_)));
    public static final BlockEntityType<BlockEntity> f_271291_ = m_58956_("decorated_pot", new BlockEntityType<>(null, Set.of()));
    private final BlockEntitySupplier<? extends T> f_58915_;
    private final Set<Block> f_58916_;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.f_58915_ = factory;
        this.f_58916_ = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> m_58956_(String id, BlockEntityType<T> type) {
        KEYS.put(type, new ResourceLocation(id));
        return type;
    }

    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return KEYS.get(type);
    }

    public T m_155264_(BlockPos pos, BlockState state) {
        return f_58915_ == null ? null : f_58915_.m_155267_(pos, state);
    }

    public boolean m_155262_(BlockState state) {
        return f_58916_.contains(state.m_60734_());
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }
}
