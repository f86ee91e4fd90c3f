// Stand-in for Tinkers' SideInventoryContainer: a grid of slots over a neighbouring block's item handler.
package slimeknights.tconstruct.tables.menu.module;

import net.minecraft.core.Direction;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.SlotItemHandler;

import slimeknights.mantle.inventory.BaseContainerMenu;

public class SideInventoryContainer<TILE extends BlockEntity> extends BaseContainerMenu<TILE> {
    private final int slotCount;

    public SideInventoryContainer(MenuType<?> type, int id, TILE tile, Direction side, int x, int y, int columns) {
        super(type, id, tile);
        var handler = tile.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
        slotCount = handler == null ? 0 : handler.getSlots();
        for (int i = 0; i < slotCount; i++)
            m_38897_(new SlotItemHandler(handler, i, x + i % columns * 18, y + i / columns * 18));
    }

    public int getSlotCount() {
        return slotCount;
    }
}
