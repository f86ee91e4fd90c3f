// Stand-in for Minecraft 1.20.1's AbstractBannerBlock: only the members needed.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public abstract class AbstractBannerBlock extends Block {
    private final DyeColor f_48657_;

    protected AbstractBannerBlock(DyeColor color) {
        this.f_48657_ = color;
    }

    public DyeColor m_48674_() {
        return f_48657_;
    }
}
