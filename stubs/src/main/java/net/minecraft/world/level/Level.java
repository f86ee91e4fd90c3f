// Stand-in for Minecraft 1.20.1's Level: a plain map of block states, block entities and entities, doing the plain real thing.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public final boolean f_46443_;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    /**
     * Build height here is fixed at -64 to 319; the game takes it from the dimension type.
     */
    public boolean m_46739_(BlockPos pos) {
        return pos.m_123342_() >= -64 && pos.m_123342_() < 320 && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    /**
     * Every in-bounds position counts as loaded here; the game checks for a loaded chunk.
     */
    public boolean m_46805_(BlockPos pos) {
        return m_46739_(pos);
    }

    public BlockState m_8055_(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /**
     * Only flag 16 is read here; the game's flag 1 neighbour notifications and its 512-step depth
     * limit on shape updates are absent.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46739_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60713_(Blocks.f_50016_)) states.remove(pos);
        else states.put(pos, state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && old.m_60734_() != state.m_60734_()) m_46747_(pos);
        else if (existing != null) existing.m_155250_(state);
        if (state.m_60734_() instanceof EntityBlock block && blockEntities.get(pos) == null) {
            BlockEntity created = block.m_142194_(pos, state);
            if (created != null) m_151523_(created);
        }
        // The neighbours update their shapes, unless flag 16 (known shape) is set.
        if ((flags & 16) == 0) {
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.m_121945_(direction);
                BlockState neighbour = m_8055_(next);
                BlockState updated = neighbour.m_60734_().m_7417_(neighbour, direction.m_122424_(), state, this, next, pos);
                if (updated != neighbour) m_7731_(next, updated, flags & ~33);
            }
        }
        return true;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_().m_7949_();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.m_7651_();
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.m_7651_();
    }

    public boolean m_7967_(Entity entity) {
        return entities.add(entity);
    }

    public abstract List<? extends Player> m_6907_();

    public GameRules m_46469_() {
        return gameRules;
    }

    public long m_46467_() {
        return gameTime;
    }

    public abstract RecipeManager m_7465_();

    public abstract RegistryAccess m_9598_();
}
