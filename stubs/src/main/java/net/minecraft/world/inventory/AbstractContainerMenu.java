// Stand-in for Minecraft 1.20.1's AbstractContainerMenu: slots, clicks, quick moves and server-to-client sync, doing the plain real thing.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private final NonNullList<ItemStack> f_38841_ = NonNullList.m_122779_();
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<DataSlot> f_38842_ = new ArrayList<>();
    private ItemStack f_150393_ = ItemStack.f_41583_;
    private final NonNullList<ItemStack> f_150394_ = NonNullList.m_122779_();
    private final List<Integer> f_150395_ = new ArrayList<>();
    private ItemStack f_150396_ = ItemStack.f_41583_;
    private int f_182405_;
    private final MenuType<?> f_38843_;
    public final int f_38840_;
    private int f_38845_ = -1;
    private int f_38846_;
    private final Set<Slot> f_38847_ = new HashSet<>();
    private ContainerSynchronizer f_150397_;

    protected AbstractContainerMenu(MenuType<?> type, int id) {
        this.f_38843_ = type;
        this.f_38840_ = id;
    }

    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block) &&
            player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    public MenuType<?> m_6772_() {
        if (f_38843_ == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return f_38843_;
    }

    public boolean m_207775_(int index) {
        return index == -1 || index == -999 || index < f_38839_.size();
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        f_38841_.add(ItemStack.f_41583_);
        f_150394_.add(ItemStack.f_41583_);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot slot) {
        f_38842_.add(slot);
        f_150395_.add(0);
        return slot;
    }

    public void m_150416_(ContainerSynchronizer synchronizer) {
        f_150397_ = synchronizer;
        m_150429_();
    }

    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) f_150394_.set(i, f_38839_.get(i).m_7993_().m_41777_());
        f_150396_ = m_142621_().m_41777_();
        int[] data = new int[f_38842_.size()];
        for (int i = 0; i < data.length; i++) f_150395_.set(i, data[i] = f_38842_.get(i).m_6501_());
        if (f_150397_ != null) f_150397_.m_142589_(this, f_150394_, f_150396_, data);
    }

    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (Slot slot : f_38839_) items.add(slot.m_7993_());
        return items;
    }

    /**
     * No ContainerListener or data-slot listener hears of changes here, and remote syncing cannot
     * be paused, whereas Minecraft's broadcastChanges also notifies listeners, clears data-slot
     * update flags and skips remote updates while suppressRemoteUpdates is set.
     */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            Supplier<ItemStack> copy = memoizedCopy(stack);
            m_150407_(i, stack, copy);
            m_150435_(i, stack, copy);
        }
        m_150445_();
        for (int i = 0; i < f_38842_.size(); i++) {
            DataSlot slot = f_38842_.get(i);
            int value = slot.m_6501_();
            m_150440_(i, value);
        }
    }

    private static Supplier<ItemStack> memoizedCopy(ItemStack stack) {
        ItemStack[] copy = new ItemStack[1];
        return () -> copy[0] == null ? copy[0] = stack.m_41777_() : copy[0];
    }

    public void m_182423_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            m_150407_(i, stack, stack::m_41777_);
        }
        m_150429_();
    }

    private void m_150407_(int index, ItemStack stack, Supplier<ItemStack> copy) {
        if (ItemStack.m_41728_(f_38841_.get(index), stack)) return;
        f_38841_.set(index, copy.get());
    }

    private void m_150435_(int index, ItemStack stack, Supplier<ItemStack> copy) {
        if (ItemStack.m_41728_(f_150394_.get(index), stack)) return;
        ItemStack copied = copy.get();
        f_150394_.set(index, copied);
        if (f_150397_ != null) f_150397_.m_142074_(this, index, copied);
    }

    private void m_150440_(int index, int value) {
        if (f_150395_.get(index) == value) return;
        f_150395_.set(index, value);
        if (f_150397_ != null) f_150397_.m_142145_(this, index, value);
    }

    private void m_150445_() {
        if (ItemStack.m_41728_(m_142621_(), f_150396_)) return;
        f_150396_ = m_142621_().m_41777_();
        if (f_150397_ != null) f_150397_.m_142529_(this, f_150396_);
    }

    public void m_150404_(int index, ItemStack stack) {
        f_150394_.set(index, stack.m_41777_());
    }

    public boolean m_6366_(Player player, int button) {
        return false;
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public abstract ItemStack m_7648_(Player player, int index);

    /**
     * Exceptions pass through unchanged here, whereas Minecraft wraps any exception thrown during
     * a click in a crash report.
     */
    public void m_150399_(int index, int button, ClickType type, Player player) {
        m_150430_(index, button, type, player);
    }

    /**
     * Clone and throw clicks match no branch and do nothing here, whereas Minecraft's doClick
     * fills the carried stack for instabuild players on clone and drops slot items on throw.
     */
    private void m_150430_(int index, int button, ClickType type, Player player) {
        Inventory inventory = player.m_150109_();
        if (type == ClickType.QUICK_CRAFT) {
            quickCraft(index, button, player);
        } else if (f_38846_ != 0) {
            m_38951_();
        } else if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (index == -999) {
                if (m_142621_().m_41619_()) return;
                if (action == ClickAction.PRIMARY) {
                    player.m_36176_(m_142621_(), true);
                    m_142503_(ItemStack.f_41583_);
                } else {
                    player.m_36176_(m_142621_().m_41620_(1), true);
                }
            } else if (type == ClickType.QUICK_MOVE) {
                if (index < 0) return;
                Slot slot = f_38839_.get(index);
                if (!slot.m_8010_(player)) return;
                ItemStack moved = m_7648_(player, index);
                while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, index);
            } else {
                if (index < 0) return;
                pickup(f_38839_.get(index), action, player);
            }
        } else if (type == ClickType.SWAP) {
            Slot slot = f_38839_.get(index);
            ItemStack held = inventory.m_8020_(button);
            ItemStack current = slot.m_7993_();
            if (held.m_41619_() && current.m_41619_()) return;
            if (held.m_41619_()) {
                if (!slot.m_8010_(player)) return;
                inventory.m_6836_(button, current);
                slot.m_6405_(current.m_41613_());
                slot.m_269060_(ItemStack.f_41583_);
                slot.m_142406_(player, current);
            } else if (current.m_41619_()) {
                if (!slot.m_5857_(held)) return;
                int max = slot.m_5866_(held);
                if (held.m_41613_() > max) {
                    slot.m_269060_(held.m_41620_(max));
                } else {
                    inventory.m_6836_(button, ItemStack.f_41583_);
                    slot.m_269060_(held);
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(held)) {
                int max = slot.m_5866_(held);
                if (held.m_41613_() > max) {
                    slot.m_269060_(held.m_41620_(max));
                    slot.m_142406_(player, current);
                    if (!inventory.m_36054_(current)) player.m_36176_(current, true);
                } else {
                    inventory.m_6836_(button, current);
                    slot.m_269060_(held);
                    slot.m_142406_(player, current);
                }
            }
        } else if (type == ClickType.PICKUP_ALL && index >= 0) {
            Slot clicked = f_38839_.get(index);
            ItemStack carried = m_142621_();
            if (carried.m_41619_() || clicked.m_6657_() && clicked.m_8010_(player)) return;
            int start = button == 0 ? 0 : f_38839_.size() - 1;
            int step = button == 0 ? 1 : -1;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = start; i >= 0 && i < f_38839_.size() && carried.m_41613_() < carried.m_41741_(); i += step) {
                    Slot slot = f_38839_.get(i);
                    if (!slot.m_6657_() || !m_38899_(slot, carried, true) || !slot.m_8010_(player) || !m_5882_(carried, slot)) continue;
                    ItemStack stack = slot.m_7993_();
                    if (pass == 0 && stack.m_41613_() == stack.m_41741_()) continue;
                    carried.m_41769_(slot.m_150647_(stack.m_41613_(), carried.m_41741_() - carried.m_41613_(), player).m_41613_());
                }
            }
        }
    }

    /**
     * Goes straight to the plain slot rules, whereas Minecraft first updates the tutorial and lets
     * the carried or clicked item override the click, as bundles do, and Forge adds its stacked-on
     * hook.
     */
    private void pickup(Slot slot, ClickAction action, Player player) {
        ItemStack current = slot.m_7993_();
        ItemStack carried = m_142621_();
        if (current.m_41619_()) {
            if (!carried.m_41619_()) m_142503_(slot.m_150656_(carried, action == ClickAction.PRIMARY ? carried.m_41613_() : 1));
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int count = action == ClickAction.PRIMARY ? current.m_41613_() : (current.m_41613_() + 1) / 2;
                slot.m_150641_(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    m_142503_(taken);
                    slot.m_142406_(player, taken);
                });
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(current, carried)) {
                    m_142503_(slot.m_150656_(carried, action == ClickAction.PRIMARY ? carried.m_41613_() : 1));
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    m_142503_(current);
                    slot.m_269060_(carried);
                }
            } else if (ItemStack.m_150942_(current, carried)) {
                slot.m_150641_(current.m_41613_(), carried.m_41741_() - carried.m_41613_(), player).ifPresent(taken -> {
                    carried.m_41769_(taken.m_41613_());
                    slot.m_142406_(player, taken);
                });
            }
        }
        slot.m_6654_();
    }

    private void quickCraft(int index, int button, Player player) {
        int previous = f_38846_;
        f_38846_ = m_38947_(button);
        if ((previous != 1 || f_38846_ != 2) && previous != f_38846_ || m_142621_().m_41619_()) {
            m_38951_();
        } else if (f_38846_ == 0) {
            f_38845_ = m_38928_(button);
            if (m_38862_(f_38845_, player)) {
                f_38846_ = 1;
                f_38847_.clear();
            } else {
                m_38951_();
            }
        } else if (f_38846_ == 1) {
            Slot slot = f_38839_.get(index);
            ItemStack carried = m_142621_();
            if (m_38899_(slot, carried, true) && slot.m_5857_(carried) && (f_38845_ == 2 || carried.m_41613_() > f_38847_.size()) && m_5622_(slot)) {
                f_38847_.add(slot);
            }
        } else if (f_38846_ == 2) {
            if (f_38847_.size() == 1) {
                int only = f_38847_.iterator().next().f_40219_;
                m_38951_();
                m_150430_(only, f_38845_, ClickType.PICKUP, player);
                return;
            }
            if (!f_38847_.isEmpty()) {
                ItemStack source = m_142621_().m_41777_();
                int left = m_142621_().m_41613_();
                for (Slot slot : f_38847_) {
                    ItemStack carried = m_142621_();
                    if (slot == null || !m_38899_(slot, carried, true) || !slot.m_5857_(carried) || f_38845_ != 2 && carried.m_41613_() < f_38847_.size() || !m_5622_(slot)) continue;
                    int existing = slot.m_6657_() ? slot.m_7993_().m_41613_() : 0;
                    int max = Math.min(source.m_41741_(), slot.m_5866_(source));
                    int placed = Math.min(m_278794_(f_38847_, f_38845_, source) + existing, max);
                    left -= placed - existing;
                    slot.m_269060_(source.m_255036_(placed));
                }
                source.m_41764_(left);
                m_142503_(source);
            }
            m_38951_();
        } else {
            m_38951_();
        }
    }

    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /**
     * Leaves out Minecraft's hasDisconnected test, so a living player who has disconnected gets
     * the carried stack put back into the inventory instead of dropped.
     */
    public void m_6877_(Player player) {
        if (!(player instanceof ServerPlayer) || m_142621_().m_41619_()) return;
        if (!player.m_6084_()) player.m_36176_(m_142621_(), false);
        else player.m_150109_().m_150079_(m_142621_());
        m_142503_(ItemStack.f_41583_);
    }

    /**
     * Leaves out Minecraft's hasDisconnected test, so a living ServerPlayer who has disconnected
     * gets the items put back into the inventory instead of dropped.
     */
    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            if (!player.m_6084_()) player.m_36176_(container.m_8016_(i), false);
            else if (player instanceof ServerPlayer) player.m_150109_().m_150079_(container.m_8016_(i));
        }
    }

    public void m_6199_(Container container) {
        m_38946_();
    }

    public void m_182406_(int index, int stateId, ItemStack stack) {
        m_38853_(index).m_5852_(stack);
        f_182405_ = stateId;
    }

    public void m_182410_(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) m_38853_(i).m_219996_(items.get(i));
        f_150393_ = carried;
        f_182405_ = stateId;
    }

    public void m_7511_(int index, int value) {
        f_38842_.get(index).m_6422_(value);
    }

    public abstract boolean m_6875_(Player player);

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.m_41753_()) {
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack target = slot.m_7993_();
                if (!target.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    int total = target.m_41613_() + stack.m_41613_();
                    int max = Math.min(slot.m_6641_(), stack.m_41741_());
                    if (total <= max) {
                        stack.m_41764_(0);
                        target.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (target.m_41613_() < max) {
                        stack.m_41774_(max - target.m_41613_());
                        target.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    // The empty-slot pass caps by the slot's limit for this stack, whereas
                    // Minecraft caps it by the slot's plain limit only.
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    public static int m_38928_(int mask) {
        return mask >> 2 & 3;
    }

    public static int m_38947_(int mask) {
        return mask & 3;
    }

    public static int m_38930_(int header, int type) {
        return header & 3 | (type & 3) << 2;
    }

    public static boolean m_38862_(int type, Player player) {
        return type == 0 || type == 1 || type == 2 && player.m_150110_().f_35937_;
    }

    protected void m_38951_() {
        f_38846_ = 0;
        f_38847_.clear();
    }

    public static boolean m_38899_(Slot slot, ItemStack stack, boolean ignoreCount) {
        if (slot == null || !slot.m_6657_()) return true;
        return ItemStack.m_150942_(stack, slot.m_7993_()) &&
            slot.m_7993_().m_41613_() + (ignoreCount ? 0 : stack.m_41613_()) <= stack.m_41741_();
    }

    public static int m_278794_(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case 0 -> (int) Math.floor((float) stack.m_41613_() / slots.size());
            case 1 -> 1;
            case 2 -> stack.m_41741_();
            default -> stack.m_41613_();
        };
    }

    public boolean m_5622_(Slot slot) {
        return true;
    }

    public void m_142503_(ItemStack stack) {
        f_150393_ = stack;
    }

    public ItemStack m_142621_() {
        return f_150393_;
    }

    /**
     * Keeps the first slot of other that matches by container identity and index, whereas
     * Minecraft builds a table keyed by container and index, so the last matching slot of other
     * wins.
     */
    public void m_150414_(AbstractContainerMenu other) {
        for (int i = 0; i < f_38839_.size(); i++) {
            Slot slot = f_38839_.get(i);
            for (int j = 0; j < other.f_38839_.size(); j++) {
                Slot match = other.f_38839_.get(j);
                if (match.f_40218_ != slot.f_40218_ || match.m_150661_() != slot.m_150661_()) continue;
                f_38841_.set(i, other.f_38841_.get(j));
                f_150394_.set(i, other.f_150394_.get(j));
                break;
            }
        }
    }

    public int m_182424_() {
        return f_182405_;
    }

    public int m_182425_() {
        f_182405_ = f_182405_ + 1 & Short.MAX_VALUE;
        return f_182405_;
    }
}
