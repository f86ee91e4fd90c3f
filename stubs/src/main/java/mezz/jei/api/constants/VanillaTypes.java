// Stand-in for JEI 15 (Minecraft 1.20.1)'s VanillaTypes: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    public static final IIngredientType<ItemStack> ITEM_STACK = new IIngredientType<>() {};

    private VanillaTypes() {
    }
}
