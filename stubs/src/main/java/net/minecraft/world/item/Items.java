// Stand-in for Minecraft 1.20.1's Items: the vanilla items this mod names (plus the dyes), registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41952_ = register("brown_mushroom", new BlockItem(Blocks.f_50072_, new Item.Properties()));
    public static final Item f_41953_ = register("red_mushroom", new BlockItem(Blocks.f_50073_, new Item.Properties()));
    public static final Item f_42265_ = register("shulker_box", new BlockItem(Blocks.f_50456_, new Item.Properties().m_41487_(1)));
    public static final Item f_42399_ = register("bowl", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42460_ = register("brick", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42525_ = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item f_42573_ = register("filled_map", new Item(new Item.Properties()));
    public static final Item f_42587_ = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42615_ = register("written_book", new WrittenBookItem(new Item.Properties().m_41487_(16)));
    public static final Item f_42660_ = register("white_banner", new BannerItem(Blocks.f_50414_, Blocks.f_50430_, new Item.Properties().m_41487_(16)));
    public static final Item f_42676_ = register("map", new Item(new Item.Properties()));
    public static final Item f_42678_ = register("skeleton_skull", new Item(new Item.Properties()));
    public static final Item f_42679_ = register("wither_skeleton_skull", new Item(new Item.Properties()));
    public static final Item f_42680_ = register("player_head", new Item(new Item.Properties()));
    public static final Item f_42681_ = register("zombie_head", new Item(new Item.Properties()));
    public static final Item f_42682_ = register("creeper_head", new Item(new Item.Properties()));
    public static final Item f_42683_ = register("dragon_head", new Item(new Item.Properties()));
    public static final Item f_260451_ = register("piglin_head", new Item(new Item.Properties()));
    public static final Item f_42688_ = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item f_42689_ = register("firework_star", new Item(new Item.Properties()));
    public static final Item f_42718_ = register("suspicious_stew", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42738_ = register("tipped_arrow", new Item(new Item.Properties()));
    public static final Item f_42739_ = register("lingering_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41503_(336)));
    public static final Item f_271478_ = register("decorated_pot", new Item(new Item.Properties().m_41487_(1)));

    static {
        for (DyeColor color : DyeColor.values()) register(color.m_41065_() + "_dye", new DyeItem(color, new Item.Properties()));
    }

    private Items() {
    }

    private static <T extends Item> T register(String id, T item) {
        if (item instanceof BlockItem block) block.m_6192_(Item.f_41373_, item);
        return Registry.m_122961_(BuiltInRegistries.f_257033_, id, item);
    }
}
