// Stand-in for Minecraft 1.20.1's DecoratedPotRecipe: bricks or sherds on the four edge-centre slots make a pot with those faces.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class DecoratedPotRecipe extends CustomRecipe {
    private static final TagKey<Item> INGREDIENTS = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("decorated_pot_ingredients"));

    public DecoratedPotRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        if (!m_8004_(grid.m_39347_(), grid.m_39346_())) return false;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (slot % 2 == 1 ? !stack.m_204117_(INGREDIENTS) : !stack.m_150930_(Items.f_41852_)) return false;
        }
        return true;
    }

    // Faces back, left, right, front from slots 1, 3, 5, 7, saved as BlockEntityTag.sherds.
    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ListTag sherds = new ListTag();
        for (int slot = 1; slot < 9; slot += 2)
            sherds.add(StringTag.m_129297_(BuiltInRegistries.f_257033_.m_7981_(grid.m_8020_(slot).m_41720_()).toString()));
        CompoundTag data = new CompoundTag();
        data.m_128365_("sherds", sherds);
        ItemStack pot = new ItemStack(Items.f_271478_);
        BlockItem.m_186338_(pot, BlockEntityType.f_271291_, data);
        return pot;
    }

    public boolean m_8004_(int width, int height) {
        return width == 3 && height == 3;
    }
}
