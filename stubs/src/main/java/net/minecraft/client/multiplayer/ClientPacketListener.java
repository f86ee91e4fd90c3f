// Stand-in for Minecraft 1.20.1's ClientPacketListener: the connection's registries and recipes; no networking.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;

    public ClientPacketListener(RegistryAccess registryAccess, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    public RegistryAccess m_105152_() {
        return registryAccess;
    }

    public RecipeManager m_105141_() {
        return recipeManager;
    }
}
