// Stand-in for Minecraft 1.20.1's FireworkRocketRecipe: paper, 1 to 3 gunpowder and any firework stars make 3 rockets.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class FireworkRocketRecipe extends CustomRecipe {
    public FireworkRocketRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        boolean paper = false;
        int gunpowder = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(Items.f_42516_)) {
                if (paper) return false;
                paper = true;
            } else if (stack.m_150930_(Items.f_42403_)) {
                if (++gunpowder > 3) return false;
            } else if (!stack.m_150930_(Items.f_42689_)) return false;
        }
        return paper && gunpowder >= 1;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack rocket = new ItemStack(Items.f_42688_, 3);
        CompoundTag fireworks = rocket.m_41698_("Fireworks");
        ListTag explosions = new ListTag();
        int flight = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(Items.f_42403_)) flight++;
            else if (stack.m_150930_(Items.f_42689_) && stack.m_41737_("Explosion") != null)
                explosions.add(stack.m_41737_("Explosion").m_6426_());
        }
        fireworks.m_128344_("Flight", (byte) flight);
        if (!explosions.isEmpty()) fireworks.m_128365_("Explosions", explosions);
        return rocket;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
