// Stand-in for Minecraft 1.20.1's BlockItem: an item placing a block, plus the BlockEntityTag helpers.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() {
        return block;
    }

    public void m_6192_(Map<Block, Item> byBlock, Item item) {
        byBlock.put(block, item);
    }

    public static CompoundTag m_186336_(ItemStack stack) {
        return stack.m_41737_("BlockEntityTag");
    }

    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag data) {
        // Minecraft removes any "id" entry before this emptiness check, so it drops a tag holding
        // only "id"; this stub stores that tag instead.
        if (data.m_128456_()) {
            stack.m_41749_("BlockEntityTag");
        } else {
            data.m_128359_("id", BlockEntityType.m_58954_(type).toString());
            stack.m_41784_().m_128365_("BlockEntityTag", data);
        }
    }
}
