// Stand-in for Immersive Engineering's HammerItem: a durability tool that stays in the grid, one point more worn, after each craft.
package blusunrize.immersiveengineering.common.items;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class HammerItem extends Item {
    public HammerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return true;
    }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        ItemStack worn = stack.m_41777_();
        worn.m_41721_(worn.m_41773_() + 1);
        return worn.m_41773_() >= worn.m_41776_() ? ItemStack.f_41583_ : worn;
    }
}
