/*
 * Sets up the mod when the loader constructs it. It registers the menu types on the mod event bus
 * and initializes networking, then registers compatibility adapters only for the optional mods
 * that ModList reports as loaded.
 */
package org.galrora.chaincrafting;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;
import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;
import org.galrora.chaincrafting.common.crafting.ChainCraftingNetwork;
import org.galrora.chaincrafting.common.crafting.CraftingCompatibility;
import org.galrora.chaincrafting.integration.gtceu.GtFluidCraftingRemainders;
import org.galrora.chaincrafting.integration.gtceu.GtToolAdapter;
import org.galrora.chaincrafting.integration.kubejs.KubeJsCraftingRemainders;
import org.galrora.chaincrafting.integration.tconstruct.TinkersWorkbenchAdapter;

@Mod("chaincrafting")
public final class ChainCraftingMod {
    public static final String ID = "chaincrafting";

    public ChainCraftingMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // Registering on the mod bus during construction makes the menu type available before
        // client setup binds its screen through AdjacentCraftingMenu.TYPE.
        AdjacentCraftingMenu.MENUS.register(bus);
        ChainCraftingNetwork.init();
        // The gtceu integration adds three hooks: a tool adapter, a basic-material lookup and a
        // recipe remainder adapter.
        if (ModList.get().isLoaded("gtceu")) {
            CraftingCompatibility.registerTool(new GtToolAdapter());
            CraftingCompatibility.registerBasicMaterial(GtToolAdapter::basicMaterial);
            CraftingCompatibility.registerRecipe(new GtFluidCraftingRemainders());
        }
        if (ModList.get().isLoaded("kubejs")) CraftingCompatibility.registerRecipe(new KubeJsCraftingRemainders());
        if (ModList.get().isLoaded("tconstruct")) ChainCraftingContext.register(new TinkersWorkbenchAdapter());
    }
}
