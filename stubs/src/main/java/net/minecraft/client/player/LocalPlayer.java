// Stand-in for Minecraft 1.20.1's LocalPlayer: the client's own player, its connection and the messages shown to it.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_;
    /** Messages shown to the player (chat or action bar), oldest first. */
    public final List<Component> shownMessages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID uuid) {
        super(level, uuid);
        this.f_108617_ = connection;
    }

    /** Sends "container closed" to the server; the host sets it. */
    public Runnable closer = () -> {};

    @Override
    public void m_6915_() {
        closer.run();
        f_36096_ = f_36095_;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        shownMessages.add(message);
    }
}
