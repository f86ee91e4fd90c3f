// Stand-in for Mantle's MultiModuleContainerMenu: a menu that embeds sub-menus, wrapping their slots.
package slimeknights.mantle.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MultiModuleContainerMenu<TILE extends BlockEntity> extends BaseContainerMenu<TILE> {
    public List<AbstractContainerMenu> subContainers = new ArrayList<>();
    private final Map<Integer, AbstractContainerMenu> slotContainers = new HashMap<>();

    protected MultiModuleContainerMenu(MenuType<?> type, int id, TILE tile) {
        super(type, id, tile);
    }

    protected void addSubContainer(AbstractContainerMenu subContainer) {
        subContainers.add(subContainer);
        // Every slot of the sub-menu is always wrapped and added here, whereas Mantle's version
        // takes a flag that can skip adding them.
        for (var slot : subContainer.f_38839_) slotContainers.put(m_38897_(new WrapperSlot(slot)).f_40219_, subContainer);
    }

    public AbstractContainerMenu getSlotContainer(int slotNumber) {
        return slotContainers.getOrDefault(slotNumber, this);
    }

    @Override
    public boolean m_6875_(Player player) {
        return super.m_6875_(player) && subContainers.stream().allMatch(sub -> sub.m_6875_(player));
    }
}
