// Stand-in for Minecraft 1.20.1's ChestBlock: facing/type state, single or double chest container, doing the plain real thing.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_51478_ = DirectionProperty.m_156003_("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);

    public ChestBlock() {
        m_49959_(BlockState.of(this, Map.of(f_51478_, Direction.NORTH, f_51479_, ChestType.SINGLE)));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /**
     * Only splitting is done here; the game also makes a single chest a half when a same-facing
     * half beside it points at it.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbourState, Level level, BlockPos pos, BlockPos neighbourPos) {
        // A half whose other half is gone becomes a single chest.
        if (!neighbourState.m_60713_(this) && state.m_61143_(f_51479_) != ChestType.SINGLE && m_51584_(state) == direction)
            return state.m_61124_(f_51479_, ChestType.SINGLE);
        return state;
    }

    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    /**
     * ignoreBlocked is ignored here; when it is false the game gives null for a chest that is
     * blocked.
     */
    public static Container m_51511_(ChestBlock chest, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity self)) return null;
        if (state.m_61143_(f_51479_) == ChestType.SINGLE) return self;
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState other = level.m_8055_(otherPos);
        if (!other.m_60713_(chest) || other.m_61143_(f_51479_) == ChestType.SINGLE || m_51584_(other) != m_51584_(state).m_122424_() ||
            !(level.m_7702_(otherPos) instanceof ChestBlockEntity partner)) return self;
        return state.m_61143_(f_51479_) == ChestType.RIGHT ? new CompoundContainer(self, partner) : new CompoundContainer(partner, self);
    }
}
