// Stand-in for Minecraft 1.20.1's Minecraft: the client singleton holding screen, player, level and font; no rendering.
package net.minecraft.client;

import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static final Minecraft instance = new Minecraft();
    public final Font f_91062_ = new Font();
    public final MouseHandler f_91067_ = new MouseHandler();
    /**
     * Fixed at 854 by 480 in this stub; in Minecraft the window follows the real display size.
     */
    private final Window window = new Window(854, 480);
    public final MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    public float partialTick;

    public static Minecraft m_91087_() {
        return instance;
    }

    /**
     * Null here just closes the screen; Minecraft opens the title or death screen instead.
     */
    public void m_91152_(Screen screen) {
        // Forge lets listeners cancel the new screen before it opens.
        if (screen != null) {
            if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(f_91080_, screen))) return;
        }
        if (f_91080_ != null) f_91080_.m_7861_();
        this.f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public Window m_91268_() {
        return window;
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    public float m_91297_() {
        return partialTick;
    }
}
