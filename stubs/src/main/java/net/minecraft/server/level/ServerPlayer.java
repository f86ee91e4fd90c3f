// Stand-in for Minecraft 1.20.1's ServerPlayer: menu opening/closing, sync and message hooks, doing the plain real thing (no network).
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkHooks;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final ServerRecipeBook f_8929_ = new ServerRecipeBook();
    public int f_8940_;
    // Vanilla's synchronizer sends container packets to the client; a host may replace this one to do the same.
    public ContainerSynchronizer f_143379_ = new ContainerSynchronizer() {
        @Override
        public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            menu.m_182425_();
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            menu.m_182425_();
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
            menu.m_182425_();
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int index, int value) {
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid) {
        super(level, uuid);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerRecipeBook m_8952_() {
        return f_8929_;
    }

    /**
     * Minecraft's tick does much more than this menu check, such as ticking the game mode.
     */
    public void m_8119_() {
        f_36096_.m_38946_();
        if (!f_36096_.m_6875_(this)) {
            m_6915_();
            f_36096_ = f_36095_;
        }
    }

    /**
     * Minecraft also adds the player's slot listener to the menu, while here only the synchronizer
     * is passed.
     */
    public void m_143399_(AbstractContainerMenu menu) {
        menu.m_150416_(f_143379_);
    }

    public void m_143429_() {
        m_143399_(f_36095_);
    }

    public void m_9217_() {
        f_8940_ = f_8940_ % 100 + 1;
    }

    @Override
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        m_9217_();
        // Forge posts PlayerContainerEvent.Open once the menu opens, while this stub posts
        // nothing.
        AbstractContainerMenu menu = provider.m_7208_(f_8940_, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        NetworkHooks.clientOpener.open(this, menu, provider.m_5446_(), new FriendlyByteBuf());
        m_143399_(menu);
        f_36096_ = menu;
        return OptionalInt.of(f_8940_);
    }

    public interface Messenger {
        void send(ServerPlayer player, Component message, boolean actionBar);
    }

    /** Sends a chat or action-bar message to this player's client; the host sets it. */
    public static Messenger clientMessenger = (player, message, actionBar) -> {};

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        clientMessenger.send(this, message, actionBar);
    }

    /** Tells the client that the server closed its menu; the host sets it. */
    public static Consumer<ServerPlayer> clientCloser = player -> {};

    @Override
    public void m_6915_() {
        clientCloser.accept(this);
        m_9230_();
    }

    /**
     * Forge also posts PlayerContainerEvent.Close here, which this stub does not.
     */
    public void m_9230_() {
        f_36096_.m_6877_(this);
        f_36095_.m_150414_(f_36096_);
        f_36096_ = f_36095_;
    }
}
