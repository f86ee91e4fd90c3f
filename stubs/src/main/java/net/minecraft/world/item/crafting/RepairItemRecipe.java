// Stand-in for Minecraft 1.20.1's RepairItemRecipe (with Forge's isRepairable): two of one damageable item merge their durability plus 5%, keeping curses.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public class RepairItemRecipe extends CustomRecipe {
    public RepairItemRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    // The two stacks to merge, or null when the grid holds anything else.
    private static List<ItemStack> pair(CraftingContainer grid) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            items.add(stack);
            ItemStack first = items.get(0);
            if (items.size() > 1 && (!stack.m_150930_(first.m_41720_()) || first.m_41613_() != 1 || stack.m_41613_() != 1 || !first.isRepairable()))
                return null;
        }
        return items.size() == 2 ? items : null;
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        return pair(grid) != null;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        List<ItemStack> items = pair(grid);
        if (items == null) return ItemStack.f_41583_;
        ItemStack first = items.get(0), second = items.get(1);
        int max = first.m_41776_();
        int left = (max - first.m_41773_()) + (max - second.m_41773_()) + max * 5 / 100;
        ItemStack result = new ItemStack(first.m_41720_());
        result.m_41721_(Math.max(0, max - left));
        // Each curse on either input, at the higher of its two levels, in registry order.
        ListTag curses = new ListTag();
        for (Enchantment enchantment : BuiltInRegistries.f_256876_) {
            if (!enchantment.m_6589_()) continue;
            CompoundTag best = null;
            for (ItemStack input : items)
                for (Tag entry : input.m_41785_()) {
                    CompoundTag compound = (CompoundTag) entry;
                    int lvl = Math.max(0, Math.min(255, compound.m_128451_("lvl")));
                    if (lvl > 0 && BuiltInRegistries.f_256876_.m_7981_(enchantment).equals(ResourceLocation.m_135820_(compound.m_128461_("id")))
                            && (best == null || lvl > best.m_128451_("lvl"))) best = compound;
                }
            // Copies the input's whole entry as stored, in registry order. Minecraft instead
            // writes a fresh id and lvl entry for each curse from an unordered map.
            if (best != null) curses.add(best.m_6426_());
        }
        if (!curses.isEmpty()) result.m_41784_().m_128365_("Enchantments", curses);
        return result;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
