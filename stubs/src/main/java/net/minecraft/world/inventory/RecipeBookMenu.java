// Stand-in for Minecraft 1.20.1's RecipeBookMenu: only the members this mod needs (the recipe book placement is left out).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public abstract class RecipeBookMenu<C extends Container> extends AbstractContainerMenu {
    public RecipeBookMenu(MenuType<?> type, int id) {
        super(type, id);
    }
}
