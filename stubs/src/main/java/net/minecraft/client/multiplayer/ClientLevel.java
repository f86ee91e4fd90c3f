// Stand-in for Minecraft 1.20.1's ClientLevel: the client-side level, with recipes and registries from its connection.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener f_104561_;
    private final List<Player> players = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection) {
        super(true);
        this.f_104561_ = connection;
    }

    @Override
    public List<Player> m_6907_() {
        return players;
    }

    @Override
    public RecipeManager m_7465_() {
        return f_104561_.m_105141_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return f_104561_.m_105152_();
    }
}
