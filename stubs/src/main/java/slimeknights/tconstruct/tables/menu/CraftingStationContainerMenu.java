// Stand-in for Tinkers' CraftingStationContainerMenu: station grid, result slot, a side inventory and the player inventory.
package slimeknights.tconstruct.tables.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import slimeknights.mantle.inventory.MultiModuleContainerMenu;
import slimeknights.tconstruct.tables.TinkerTables;
import slimeknights.tconstruct.tables.block.entity.table.CraftingStationBlockEntity;
import slimeknights.tconstruct.tables.menu.module.SideInventoryContainer;
import slimeknights.tconstruct.tables.menu.slot.PlayerSensitiveLazyResultSlot;

public class CraftingStationContainerMenu extends MultiModuleContainerMenu<CraftingStationBlockEntity> {
    public CraftingStationContainerMenu(int id, Inventory inventory, CraftingStationBlockEntity tile) {
        super(TinkerTables.craftingStationContainer, id, tile);
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                m_38897_(new Slot(tile, column + row * 3, 30 + column * 18, 17 + row * 18));
        m_38897_(new PlayerSensitiveLazyResultSlot(inventory.f_35978_, tile, 124, 35));
        // The first horizontal neighbour exposing an item handler on the facing side is shown as a side panel.
        var level = tile.m_58904_();
        for (var side : new Direction[] { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            var neighbor = level == null ? null : level.m_7702_(tile.m_58899_().m_121945_(side));
            if (neighbor != null && !(neighbor instanceof CraftingStationBlockEntity)
                    && neighbor.getCapability(ForgeCapabilities.ITEM_HANDLER, side.m_122424_()).isPresent()) {
                addSubContainer(new SideInventoryContainer<>(TinkerTables.craftingStationContainer, id, neighbor, side.m_122424_(), -116, 8, 6));
                break;
            }
        }
        addInventorySlots(inventory, 8, 84);
    }

    /** The client's menu, for the station at the position the server sent, in the client's level. */
    public CraftingStationContainerMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, (CraftingStationBlockEntity) inventory.f_35978_.m_9236_().m_7702_(readPos(buffer)));
    }

    public static void writePos(FriendlyByteBuf buffer, BlockPos pos) {
        buffer.m_130130_(pos.m_123341_()).m_130130_(pos.m_123342_()).m_130130_(pos.m_123343_());
    }

    public static BlockPos readPos(FriendlyByteBuf buffer) {
        return new BlockPos(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }
}
