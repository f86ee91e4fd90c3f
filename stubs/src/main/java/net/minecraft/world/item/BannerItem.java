// Stand-in for Minecraft 1.20.1's BannerItem: a banner block item whose color comes from its banner block.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;

public class BannerItem extends BlockItem {
    private final Block wallBlock;

    public BannerItem(Block block, Block wallBlock, Item.Properties properties) {
        super(block, properties);
        this.wallBlock = wallBlock;
    }

    public void m_6192_(Map<Block, Item> byBlock, Item item) {
        super.m_6192_(byBlock, item);
        byBlock.put(wallBlock, item);
    }

    public DyeColor m_40545_() {
        return ((AbstractBannerBlock) m_40614_()).m_48674_();
    }
}
