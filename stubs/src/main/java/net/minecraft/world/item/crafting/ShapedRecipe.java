// Stand-in for Minecraft 1.20.1's ShapedRecipe: a width x height pattern matched anywhere in the grid, mirrored or not.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Minecraft's ShapedRecipe also stores a showNotification flag, which this seven-argument
 * constructor sets to true there; this stub keeps no such flag.
 */
public class ShapedRecipe implements CraftingRecipe {
    final int width;
    final int height;
    final NonNullList<Ingredient> recipeItems;
    final ItemStack result;
    private final ResourceLocation id;
    final String group;
    final CraftingBookCategory category;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> recipeItems, ItemStack result) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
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
        return recipeItems;
    }

    public boolean m_8004_(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        for (int x = 0; x <= grid.m_39347_() - width; x++)
            for (int y = 0; y <= grid.m_39346_() - height; y++)
                if (matches(grid, x, y, true) || matches(grid, x, y, false)) return true;
        return false;
    }

    private boolean matches(CraftingContainer grid, int x0, int y0, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int dx = x - x0;
                int dy = y - y0;
                Ingredient ingredient = Ingredient.f_43901_;
                if (dx >= 0 && dy >= 0 && dx < width && dy < height)
                    ingredient = recipeItems.get((mirrored ? width - dx - 1 : dx) + dy * width);
                if (!ingredient.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
            }
        }
        return true;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        return m_8043_(access).m_41777_();
    }

    public int m_44220_() {
        return width;
    }

    public int m_44221_() {
        return height;
    }
}
