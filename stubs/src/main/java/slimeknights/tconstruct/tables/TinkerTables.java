// Stand-in for Tinkers' TinkerTables: the crafting station's block, block entity type and menu type.
package slimeknights.tconstruct.tables;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.extensions.IForgeMenuType;

import slimeknights.tconstruct.tables.block.CraftingStationBlock;
import slimeknights.tconstruct.tables.block.entity.table.CraftingStationBlockEntity;
import slimeknights.tconstruct.tables.menu.CraftingStationContainerMenu;

public final class TinkerTables {
    /**
     * These are plain values built at class load, whereas Tinkers' registers them through deferred
     * registers.
     */
    public static final CraftingStationBlock craftingStation = new CraftingStationBlock();
    public static final BlockEntityType<CraftingStationBlockEntity> craftingStationTile = new BlockEntityType<>();
    public static final MenuType<CraftingStationContainerMenu> craftingStationContainer = IForgeMenuType.create(CraftingStationContainerMenu::new);
}
