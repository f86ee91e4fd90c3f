// Stand-in for Minecraft 1.20.1's MenuType (with Forge's IForgeMenuType): only the members needed, doing the plain real thing.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    public static final MenuType<CraftingMenu> f_39968_ = new MenuType<>(CraftingMenu::new);
    private final MenuSupplier<T> f_39971_;

    public MenuType(MenuSupplier<T> constructor) {
        this.f_39971_ = constructor;
    }

    @Override
    public T create(int id, Inventory inventory, FriendlyByteBuf extra) {
        return f_39971_ instanceof IContainerFactory<T> factory ? factory.create(id, inventory, extra) : f_39971_.m_39994_(id, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }
}
