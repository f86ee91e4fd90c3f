// Stand-in for Minecraft 1.20.1's InventoryMenu (the player's own 2x2 crafting, armor, inventory and offhand slots), doing the plain real thing.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends RecipeBookMenu<CraftingContainer> {
    private final CraftingContainer f_39706_ = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer f_39707_ = new ResultContainer();
    public final boolean f_39702_;
    private final Player f_39703_;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39702_ = active;
        this.f_39703_ = owner;
        m_38897_(new ResultSlot(inventory.f_35978_, f_39706_, f_39707_, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) m_38897_(new Slot(f_39706_, col + row * 2, 98 + col * 18, 18 + row * 18));
        }
        for (int i = 0; i < 4; i++) {
            // These armor slots only cap the stack at one; in the game they also accept only items
            // for that equipment slot and refuse to give up items with the binding curse.
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public void m_6199_(Container container) {
        CraftingMenu.m_150546_(this, f_39703_.m_9236_(), f_39703_, f_39706_, f_39707_);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        f_39707_.m_6211_();
        if (!player.m_9236_().f_46443_) m_150411_(player, f_39706_);
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index == 0) {
            if (!m_38903_(stack, 9, 45, true)) return ItemStack.f_41583_;
            slot.m_40234_(stack, original);
        } else if (index >= 9 && index < 45) {
            // This stub only moves items between the main inventory and the hotbar; the game first
            // sends armor or offhand items to their empty equipment slot.
            if (index < 36 ? !m_38903_(stack, 36, 45, false) : !m_38903_(stack, 9, 36, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 9, 45, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        if (index == 0) player.m_36176_(stack, false);
        return original;
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40218_ != f_39707_ && super.m_5882_(stack, slot);
    }
}
