// Stand-in for Forge's NetworkHooks: opens a menu for a server player and hands the extra data to a settable client-side hook.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    public interface ScreenOpener {
        void open(ServerPlayer player, AbstractContainerMenu menu, Component title, FriendlyByteBuf extraData);
    }

    // What the client does on "open screen" (build its menu from the extra data); a host replaces it.
    public static ScreenOpener clientOpener = (player, menu, title, extraData) -> {};
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        player.m_9217_();
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = provider.m_7208_(player.f_8940_, player.m_150109_(), player);
        if (menu == null) return;
        clientOpener.open(player, menu, provider.m_5446_(), extraData);
        player.f_36096_ = menu;
        player.m_143399_(menu);
    }
}
