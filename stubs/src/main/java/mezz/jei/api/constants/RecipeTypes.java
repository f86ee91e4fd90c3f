// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeTypes: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.crafting.CraftingRecipe;

public final class RecipeTypes {
    public static final RecipeType<CraftingRecipe> CRAFTING = RecipeType.create("minecraft", "crafting", CraftingRecipe.class);

    private RecipeTypes() {
    }
}
