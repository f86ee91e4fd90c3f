// Stand-in for Minecraft 1.20.1's MultiPlayerGameMode: sends menu clicks to the server through a link the host sets.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    public interface ServerLink {
        void buttonClick(int containerId, int buttonId);

        void slotClick(int containerId, int slotId, int button, ClickType type);
    }

    public ServerLink link;

    public void m_105208_(int containerId, int buttonId) {
        link.buttonClick(containerId, buttonId);
    }

    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        link.slotClick(containerId, slotId, button, type);
    }
}
