// Stand-in for Minecraft 1.20.1's MultiPlayerGameMode: keeps the menu-button clicks it would send to the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
    /** Each sent click as {containerId, buttonId}. */
    public final List<int[]> buttonClicks = new ArrayList<>();

    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
    }
}
