// Stand-in for Minecraft 1.20.1's ServerLevel: only the members this mod calls, doing the plain real thing.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer f_8548_;
    private final List<ServerPlayer> f_8546_ = new ArrayList<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.f_8548_ = server;
    }

    /**
     * Minecraft also adds the player to the level's entities, while here only this list grows.
     */
    public void m_8834_(ServerPlayer player) {
        f_8546_.add(player);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return f_8546_;
    }

    @Override
    public RecipeManager m_7465_() {
        return f_8548_.m_129894_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return f_8548_.m_206579_();
    }

    public void m_8809_() {
        gameTime++;
    }
}
