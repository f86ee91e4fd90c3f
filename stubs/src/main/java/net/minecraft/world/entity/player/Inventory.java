// Stand-in for Minecraft 1.20.1's Inventory: 36 main slots, 4 armor, 1 offhand, selected slot, add/remove, doing the plain real thing.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> f_35979_ = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    private boolean hasRemainingSpaceForItem(ItemStack target, ItemStack stack) {
        return !target.m_41619_() && ItemStack.m_150942_(target, stack) && target.m_41753_() &&
            target.m_41613_() < target.m_41741_() && target.m_41613_() < m_6893_();
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    public int m_36050_(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRemainingSpaceForItem(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private int addResource(ItemStack stack) {
        int slot = m_36050_(stack);
        if (slot == -1) slot = m_36062_();
        return slot == -1 ? stack.m_41613_() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.m_41613_();
        ItemStack existing = m_8020_(slot);
        int have = existing.m_41619_() ? 0 : existing.m_41613_();
        int moved = Math.min(count, Math.min(stack.m_41741_(), m_6893_()) - have);
        if (moved <= 0) return count;
        if (existing.m_41619_()) m_6836_(slot, stack.m_255036_(moved));
        else existing.m_41769_(moved);
        return count - moved;
    }

    public boolean m_36054_(ItemStack stack) {
        return m_36040_(-1, stack);
    }

    /**
     * Damaged stacks take the same merge loop here, whereas Minecraft's add moves a damaged stack
     * whole into a free slot, or clears it for an instabuild player when none is free.
     */
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before;
        do {
            before = stack.m_41613_();
            stack.m_41764_(slot == -1 ? addResource(stack) : addResource(slot, stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    /**
     * Unlike Minecraft's placeItemBackInInventory, no slot update packet is sent to a ServerPlayer
     * after each part is placed.
     */
    public void m_150079_(ItemStack stack) {
        while (!stack.m_41619_()) {
            int slot = m_36050_(stack);
            if (slot == -1) slot = m_36062_();
            if (slot == -1) {
                f_35978_.m_36176_(stack, false);
                break;
            }
            m_36040_(slot, stack.m_41620_(stack.m_41741_() - m_8020_(slot).m_41613_()));
        }
    }

    private NonNullList<ItemStack> part(int[] slot) {
        for (NonNullList<ItemStack> list : f_35979_) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack m_7407_(int index, int amount) {
        int[] slot = {index};
        NonNullList<ItemStack> list = part(slot);
        return list != null && !list.get(slot[0]).m_41619_() ? ContainerHelper.m_18969_(list, slot[0], amount) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_8016_(int index) {
        int[] slot = {index};
        NonNullList<ItemStack> list = part(slot);
        return list == null ? ItemStack.f_41583_ : list.set(slot[0], ItemStack.f_41583_);
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        int[] slot = {index};
        NonNullList<ItemStack> list = part(slot);
        if (list != null) list.set(slot[0], stack);
    }

    @Override
    public ItemStack m_8020_(int index) {
        int[] slot = {index};
        NonNullList<ItemStack> list = part(slot);
        return list == null ? ItemStack.f_41583_ : list.get(slot[0]);
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        return f_35979_.stream().allMatch(list -> list.stream().allMatch(ItemStack::m_41619_));
    }

    /**
     * Empty here, whereas Minecraft's Inventory raises its change counter on each call.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_();
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : f_35979_) list.replaceAll(stack -> ItemStack.f_41583_);
    }
}
