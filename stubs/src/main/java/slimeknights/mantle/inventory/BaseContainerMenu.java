// Stand-in for Mantle's BaseContainerMenu: a menu tied to a block entity, with the player inventory slots.
package slimeknights.mantle.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BaseContainerMenu<TILE extends BlockEntity> extends AbstractContainerMenu {
    protected final TILE tile;

    protected BaseContainerMenu(MenuType<?> type, int id, TILE tile) {
        super(type, id);
        this.tile = tile;
    }

    public TILE getTile() {
        return tile;
    }

    protected void addInventorySlots(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new Slot(inventory, column + row * 9 + 9, x + column * 18, y + row * 18));
        for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, column, x + column * 18, y + 58));
    }

    @Override
    public boolean m_6875_(Player player) {
        if (tile == null) return true;
        var pos = tile.m_58899_();
        return !tile.m_58901_() && tile.m_58904_() != null && tile.m_58904_().m_7702_(pos) == tile
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
