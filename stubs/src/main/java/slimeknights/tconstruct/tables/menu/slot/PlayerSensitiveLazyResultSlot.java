// Stand-in for Tinkers' PlayerSensitiveLazyResultSlot: shows the station's result for a player and crafts it on take.
package slimeknights.tconstruct.tables.menu.slot;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import slimeknights.tconstruct.tables.block.entity.table.CraftingStationBlockEntity;

public class PlayerSensitiveLazyResultSlot extends Slot {
    private final Player player;
    private final CraftingStationBlockEntity crafter;

    public PlayerSensitiveLazyResultSlot(Player player, CraftingStationBlockEntity crafter, int x, int y) {
        super(new SimpleContainer(1), 0, x, y);
        this.player = player;
        this.crafter = crafter;
    }

    @Override
    public ItemStack m_7993_() {
        return crafter.getResultForPlayer(player);
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    @Override
    public void m_5852_(ItemStack stack) {
    }

    @Override
    public ItemStack m_6201_(int amount) {
        return m_7993_().m_41777_();
    }

    @Override
    public void m_142406_(Player player, ItemStack stack) {
        crafter.takeResult(player);
    }
}
