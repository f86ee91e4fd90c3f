// Stand-in for Minecraft 1.20.1's Items: the vanilla items this mod names (plus those its special recipes use), registered under their vanilla ids.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WitherRoseBlock;

public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41952_ = register("brown_mushroom", new BlockItem(Blocks.f_50072_, new Item.Properties()));
    public static final Item f_41953_ = register("red_mushroom", new BlockItem(Blocks.f_50073_, new Item.Properties()));
    public static final Item f_42265_ = register("shulker_box", new BlockItem(Blocks.f_50456_, new Item.Properties().m_41487_(1)));
    public static final Item f_42399_ = register("bowl", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    /**
     * This is a plain Item here, where vanilla's arrow is an ArrowItem. Likewise, vanilla uses its
     * own Item subclasses for the filled map, fire charge, writable book, map, firework rocket and
     * star, stew, tipped arrow, lingering potion, shield and buckets below, so type checks against
     * those classes find nothing in this stub.
     */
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
    /**
     * Vanilla's heads are block items that place skull blocks. These are plain Items, so register
     * puts none of them in the block-to-item map.
     */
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
    /**
     * Vanilla's decorated pot is a block item for its block. Here it is a plain Item with no block
     * mapping.
     */
    public static final Item f_271478_ = register("decorated_pot", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41495_(f_42446_).m_41487_(1)));

    static {
        for (DyeColor color : DyeColor.values()) register(color.m_41065_() + "_dye", new DyeItem(color, new Item.Properties()));
        // What the special crafting recipes use: leather armour, colored shulker boxes and banners, stew flowers, pot sherds.
        register("leather_helmet", new DyeableArmorItem(new Item.Properties().m_41503_(55)));
        register("leather_chestplate", new DyeableArmorItem(new Item.Properties().m_41503_(80)));
        register("leather_leggings", new DyeableArmorItem(new Item.Properties().m_41503_(75)));
        register("leather_boots", new DyeableArmorItem(new Item.Properties().m_41503_(65)));
        register("leather_horse_armor", new DyeableHorseArmorItem(new Item.Properties().m_41487_(1)));
        for (DyeColor color : DyeColor.values()) {
            register(color.m_41065_() + "_shulker_box", new BlockItem(ShulkerBoxBlock.m_56190_(color), new Item.Properties().m_41487_(1)));
            if (color != DyeColor.WHITE)
                register(color.m_41065_() + "_banner", new BannerItem(new BannerBlock(color), new WallBannerBlock(color), new Item.Properties().m_41487_(16)));
        }
        // Flower, effect id and name, stew effect ticks (seconds * 20 unless the effect is instant).
        List<Item> flowers = new ArrayList<>();
        for (String flower : ("dandelion 23 saturation 7,poppy 16 night_vision 100,blue_orchid 23 saturation 7,allium 12 fire_resistance 80,"
                + "azure_bluet 15 blindness 160,red_tulip 18 weakness 180,orange_tulip 18 weakness 180,white_tulip 18 weakness 180,"
                + "pink_tulip 18 weakness 180,oxeye_daisy 10 regeneration 160,cornflower 8 jump_boost 120,"
                + "lily_of_the_valley 19 poison 240,wither_rose 20 wither 160,torchflower 16 night_vision 100").split(",")) {
            String[] f = flower.split(" ");
            int id = Integer.parseInt(f[1]), ticks = Integer.parseInt(f[3]);
            flowers.add(register(f[0], new BlockItem(f[0].equals("wither_rose") ? new WitherRoseBlock(id, f[2], ticks) : new FlowerBlock(id, f[2], ticks), new Item.Properties())));
        }
        List<Item> potIngredients = new ArrayList<>(List.of(f_42460_));
        for (String sherd : ("angler archer arms_up blade brewer burn danger explorer friend heart heartbreak howl miner mourner "
                + "plenty prize sheaf shelter skull snort").split(" "))
            potIngredients.add(register(sherd + "_pottery_sherd", new Item(new Item.Properties())));
        // Vanilla's item tags for these (data pack tags bound here, as the game's tag loading would).
        BuiltInRegistries.f_257033_.bindTag(ItemTags.f_13145_, flowers);
        BuiltInRegistries.f_257033_.bindTag(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("decorated_pot_ingredients")), potIngredients);
    }

    private Items() {
    }

    private static <T extends Item> T register(String id, T item) {
        if (item instanceof BlockItem block) block.m_6192_(Item.f_41373_, item);
        return Registry.m_122961_(BuiltInRegistries.f_257033_, id, item);
    }
}
