/*
 * Registers the adjacent crafting menu with JEI as a transfer target for vanilla crafting recipes.
 * The recipe grid comes from the menu's slot list. Ingredients are drawn from the slots that the
 * menu's sources() returns.
 */
package org.galrora.chaincrafting.integration.jei;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;

import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;

/** Shares JEI's vanilla 3x3 transfer rules while targeting the integration-owned adjacent menu. */
final class AdjacentCraftingTransfer
        implements IRecipeTransferInfo<CraftingMenu, CraftingRecipe> {
    @Override
    public Class<? extends CraftingMenu> getContainerClass() {
        return AdjacentCraftingMenu.class;
    }

    @Override
    public Optional<MenuType<CraftingMenu>> getMenuType() {
        // The menu type is cast through a raw MenuType to fit JEI's MenuType<CraftingMenu>
        // signature.
        return Optional.of((MenuType) AdjacentCraftingMenu.TYPE.get());
    }

    @Override
    public RecipeType<CraftingRecipe> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public boolean canHandle(CraftingMenu menu, CraftingRecipe recipe) {
        return menu instanceof AdjacentCraftingMenu;
    }

    @Override
    public List<Slot> getRecipeSlots(CraftingMenu menu, CraftingRecipe recipe) {
        // Takes menu slots 1 to 9 (the subList end is exclusive), skipping index 0, so the nine
        // grid slots must directly follow it.
        return menu.f_38839_.subList(1, 10);
    }

    @Override
    public List<Slot> getInventorySlots(CraftingMenu menu, CraftingRecipe recipe) {
        return ((AdjacentCraftingMenu) menu).sources();
    }
}
