// Stand-in for Minecraft 1.20.1's DyeItem: a dye of one color, looked up by color.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> ITEM_BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Item.Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
        ITEM_BY_COLOR.put(dyeColor, this);
    }

    public DyeColor m_41089_() {
        return dyeColor;
    }

    public static DyeItem m_41082_(DyeColor color) {
        Item loaded = Items.f_41852_; // the dye items are created when Items loads
        return ITEM_BY_COLOR.get(color);
    }
}
