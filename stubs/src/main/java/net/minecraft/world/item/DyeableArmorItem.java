// Stand-in for Minecraft 1.20.1's DyeableArmorItem: dyeable (leather) armor.
package net.minecraft.world.item;

public class DyeableArmorItem extends Item implements DyeableLeatherItem {
    public DyeableArmorItem(Item.Properties properties) {
        super(properties);
    }
}
