// Stand-in for Minecraft 1.20.1's ShieldDecorationRecipe: a plain shield and a banner give the shield the banner's color and patterns.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ShieldDecorationRecipe extends CustomRecipe {
    public ShieldDecorationRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        boolean shield = false, banner = false;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof BannerItem) {
                if (banner) return false;
                banner = true;
            } else {
                if (!stack.m_150930_(Items.f_42740_) || shield || BlockItem.m_186336_(stack) != null) return false;
                shield = true;
            }
        }
        return shield && banner;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack banner = ItemStack.f_41583_, shield = ItemStack.f_41583_;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof BannerItem) banner = stack;
            else if (stack.m_150930_(Items.f_42740_)) shield = stack.m_41777_();
        }
        if (shield.m_41619_()) return shield;
        CompoundTag data = BlockItem.m_186336_(banner);
        data = data == null ? new CompoundTag() : data.m_6426_();
        data.m_128405_("Base", ((BannerItem) banner.m_41720_()).m_40545_().m_41060_());
        BlockItem.m_186338_(shield, BlockEntityType.f_58935_, data);
        return shield;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
