// Stand-in for Minecraft 1.20.1's BannerBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class BannerBlock extends AbstractBannerBlock {
    public BannerBlock(DyeColor color) {
        super(color);
    }
}
