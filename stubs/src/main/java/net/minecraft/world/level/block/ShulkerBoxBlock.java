// Stand-in for Minecraft 1.20.1's ShulkerBoxBlock: a shulker box of one color (or uncolored), looked up by color.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

public class ShulkerBoxBlock extends Block {
    private final DyeColor f_56185_;

    public ShulkerBoxBlock(DyeColor color) {
        this.f_56185_ = color;
    }

    public DyeColor m_56261_() {
        return f_56185_;
    }

    public static Block m_56190_(DyeColor color) {
        return color == null ? Blocks.f_50456_ : Blocks.SHULKER_BOXES.get(color);
    }

    public static ItemStack m_56250_(DyeColor color) {
        return new ItemStack(m_56190_(color));
    }
}
