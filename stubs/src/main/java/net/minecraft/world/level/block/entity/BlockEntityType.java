// Stand-in for Minecraft 1.20.1's BlockEntityType: only the members needed, doing the plain real thing.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class BlockEntityType<T extends BlockEntity> {
    private static final Map<BlockEntityType<?>, ResourceLocation> KEYS = new HashMap<>();
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = m_58956_("chest", new BlockEntityType<>());
    public static final BlockEntityType<BlockEntity> f_58935_ = m_58956_("banner", new BlockEntityType<>());
    public static final BlockEntityType<BlockEntity> f_271291_ = m_58956_("decorated_pot", new BlockEntityType<>());
    /**
     * Keeps the id only in this map; the game registers the type in its registry.
     */
    private static <T extends BlockEntity> BlockEntityType<T> m_58956_(String id, BlockEntityType<T> type) {
        KEYS.put(type, new ResourceLocation(id));
        return type;
    }

    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return KEYS.get(type);
    }
}
