// Stand-in for Minecraft 1.20.1's MinecraftServer: only the members this mod calls, doing the plain real thing.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    private final Path worldDirectory;
    private final RecipeManager f_129750_;
    private final RegistryAccess registries;

    /**
     * Minecraft's server loads its recipes and registries itself, while here the caller supplies
     * them.
     */
    protected MinecraftServer(Path worldDirectory, RecipeManager recipes, RegistryAccess registries) {
        this.worldDirectory = worldDirectory;
        this.f_129750_ = recipes;
        this.registries = registries;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDirectory.resolve(resource.m_78187_()).normalize();
    }

    public RecipeManager m_129894_() {
        return f_129750_;
    }

    public RegistryAccess m_206579_() {
        return registries;
    }
}
