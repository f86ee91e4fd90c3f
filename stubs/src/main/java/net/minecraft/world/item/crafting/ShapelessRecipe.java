// Stand-in for Minecraft 1.20.1's ShapelessRecipe: every ingredient used by exactly one non-empty grid stack, in any order.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    final String group;
    final CraftingBookCategory category;
    final ItemStack result;
    final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result,
                           NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public String m_6076_() {
        return group;
    }

    public CraftingBookCategory m_245232_() {
        return category;
    }

    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    public boolean m_8004_(int width, int height) {
        return width * height >= ingredients.size();
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int slot = 0; slot < grid.m_6643_(); slot++)
            if (!grid.m_8020_(slot).m_41619_()) inputs.add(grid.m_8020_(slot));
        return inputs.size() == ingredients.size() && assign(inputs, 0, new boolean[ingredients.size()]);
    }

    private boolean assign(List<ItemStack> inputs, int index, boolean[] used) {
        if (index == inputs.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(inputs.get(index))) continue;
            used[i] = true;
            if (assign(inputs, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        return result.m_41777_();
    }
}
