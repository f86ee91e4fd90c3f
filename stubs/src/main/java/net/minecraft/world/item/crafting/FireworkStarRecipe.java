// Stand-in for Minecraft 1.20.1's FireworkStarRecipe: gunpowder, dyes and optional shape, trail and flicker items make a star.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class FireworkStarRecipe extends CustomRecipe {
    // Shape item -> explosion Type (1 large ball, 2 star, 3 creeper, 4 burst; 0 small ball without one).
    private static final Map<Item, Byte> SHAPES = Map.of(Items.f_42613_, (byte) 1, Items.f_42402_, (byte) 4, Items.f_42587_, (byte) 2,
            Items.f_42678_, (byte) 3, Items.f_42679_, (byte) 3, Items.f_42682_, (byte) 3, Items.f_42680_, (byte) 3,
            Items.f_42683_, (byte) 3, Items.f_42681_, (byte) 3, Items.f_260451_, (byte) 3);

    public FireworkStarRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        boolean gunpowder = false, dye = false, shape = false, trail = false, flicker = false;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (SHAPES.containsKey(stack.m_41720_())) {
                if (shape) return false;
                shape = true;
            } else if (stack.m_150930_(Items.f_42525_)) {
                if (flicker) return false;
                flicker = true;
            } else if (stack.m_150930_(Items.f_42415_)) {
                if (trail) return false;
                trail = true;
            } else if (stack.m_150930_(Items.f_42403_)) {
                if (gunpowder) return false;
                gunpowder = true;
            } else if (stack.m_41720_() instanceof DyeItem) dye = true;
            else return false;
        }
        return gunpowder && dye;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        ItemStack star = new ItemStack(Items.f_42689_);
        CompoundTag explosion = star.m_41698_("Explosion");
        byte type = 0;
        int[] colors = new int[grid.m_6643_()];
        int count = 0;
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (SHAPES.containsKey(stack.m_41720_())) type = SHAPES.get(stack.m_41720_());
            else if (stack.m_150930_(Items.f_42525_)) explosion.m_128379_("Flicker", true);
            else if (stack.m_150930_(Items.f_42415_)) explosion.m_128379_("Trail", true);
            else if (stack.m_41720_() instanceof DyeItem dye) colors[count++] = dye.m_41089_().m_41070_();
        }
        explosion.m_128365_("Colors", new IntArrayTag(Arrays.copyOf(colors, count)));
        explosion.m_128344_("Type", type);
        return star;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= 2;
    }
}
