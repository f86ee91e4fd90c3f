// Stand-in for Minecraft 1.20.1's SimpleMenuProvider: only the members this mod calls, doing the plain real thing.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

public final class SimpleMenuProvider implements MenuProvider {
    private final Component f_19200_;
    private final MenuConstructor f_19201_;

    public SimpleMenuProvider(MenuConstructor constructor, Component title) {
        this.f_19201_ = constructor;
        this.f_19200_ = title;
    }

    @Override
    public Component m_5446_() {
        return f_19200_;
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return f_19201_.m_7208_(id, inventory, player);
    }
}
