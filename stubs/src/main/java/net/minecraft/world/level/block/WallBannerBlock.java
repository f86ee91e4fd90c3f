// Stand-in for Minecraft 1.20.1's WallBannerBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class WallBannerBlock extends AbstractBannerBlock {
    public WallBannerBlock(DyeColor color) {
        super(color);
    }
}
