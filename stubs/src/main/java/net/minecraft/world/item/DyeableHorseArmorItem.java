// Stand-in for Minecraft 1.20.1's DyeableHorseArmorItem: dyeable (leather) horse armor.
package net.minecraft.world.item;

public class DyeableHorseArmorItem extends Item implements DyeableLeatherItem {
    public DyeableHorseArmorItem(Item.Properties properties) {
        super(properties);
    }
}
