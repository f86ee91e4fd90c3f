// Stand-in for Minecraft 1.20.1's ShulkerBoxBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class ShulkerBoxBlock extends Block {
    private final DyeColor f_56185_;

    public ShulkerBoxBlock(DyeColor color) {
        this.f_56185_ = color;
    }

    public DyeColor m_56261_() {
        return f_56185_;
    }
}
