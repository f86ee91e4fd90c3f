// Stand-in for Minecraft 1.20.1's Blocks: only the blocks this mod and the other stand-ins use.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.DyeColor;

public class Blocks {
    public static final Block f_50016_ = new Block();
    public static final Block f_50072_ = new MushroomBlock();
    public static final Block f_50073_ = new MushroomBlock();
    public static final Block f_50087_ = new ChestBlock();
    public static final Block f_50091_ = new CraftingTableBlock();
    public static final Block f_50414_ = new BannerBlock(DyeColor.WHITE);
    public static final Block f_50430_ = new WallBannerBlock(DyeColor.WHITE);
    public static final Block f_50456_ = new ShulkerBoxBlock(null);
    // The 16 colored shulker boxes (white_shulker_box ... black_shulker_box), by color.
    static final Map<DyeColor, Block> SHULKER_BOXES = new EnumMap<>(DyeColor.class);

    static {
        for (DyeColor color : DyeColor.values()) SHULKER_BOXES.put(color, new ShulkerBoxBlock(color));
    }
}
