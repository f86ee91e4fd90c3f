// Stand-in for Minecraft 1.20.1's MapExtendingRecipe: its shape only (eight paper around a filled map); the mod only tells it apart by class.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MapExtendingRecipe extends ShapedRecipe {
    public MapExtendingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, "", category, 3, 3, paperAround(), new ItemStack(Items.f_42676_));
    }

    private static NonNullList<Ingredient> paperAround() {
        Ingredient paper = Ingredient.m_43929_(Items.f_42516_);
        return NonNullList.m_122783_(Ingredient.f_43901_, paper, paper, paper, paper, Ingredient.m_43929_(Items.f_42573_), paper, paper, paper, paper);
    }

    public boolean m_5598_() {
        return true;
    }
}
