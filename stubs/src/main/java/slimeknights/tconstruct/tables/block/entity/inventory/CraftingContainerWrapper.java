// Stand-in for Tinkers' CraftingContainerWrapper: a width x height crafting view over another container.
package slimeknights.tconstruct.tables.block.entity.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

public class CraftingContainerWrapper implements CraftingContainer {
    private final Container parent;
    private final int width;
    private final int height;

    public CraftingContainerWrapper(Container parent, int width, int height) {
        this.parent = parent;
        this.width = width;
        this.height = height;
    }

    @Override
    public int m_39347_() {
        return width;
    }

    @Override
    public int m_39346_() {
        return height;
    }

    @Override
    public List<ItemStack> m_280657_() {
        var items = new ArrayList<ItemStack>();
        for (int i = 0; i < m_6643_(); i++) items.add(m_8020_(i));
        return items;
    }

    @Override
    public int m_6643_() {
        return width * height;
    }

    @Override
    public boolean m_7983_() {
        return m_280657_().stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return parent.m_8020_(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return parent.m_7407_(slot, amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return parent.m_8016_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        parent.m_6836_(slot, stack);
    }

    @Override
    public void m_6596_() {
        parent.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return parent.m_6542_(player);
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < m_6643_(); i++) parent.m_6836_(i, ItemStack.f_41583_);
    }
}
