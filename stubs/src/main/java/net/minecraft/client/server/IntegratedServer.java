// Stand-in for Minecraft 1.20.1's IntegratedServer: the singleplayer server running inside the client.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDirectory, RecipeManager recipes, RegistryAccess registries) {
        super(worldDirectory, recipes, registries);
    }
}
