/*
 * Presents one slot of a Forge IItemHandler as a menu Slot. The handler and the slot index are
 * read through suppliers on every call, so each read, take and insert goes to whatever handler and
 * index they return at that moment. When vanillaView is true, m_7993_ caps the shown stack at
 * m_41741_ and caches it in synchronizedItem, and the full stored m_41613_ is recorded in
 * synchronizedCount. m_5857_, m_8010_ and canReplace test removal with simulated extractItem
 * calls. Only m_6201_, m_150656_ and m_5852_ change the handler.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class ItemHandlerCraftingSlot extends Slot {

    private final Supplier<IItemHandler> handler;
    private final IntSupplier sourceIndex;
    private final Predicate<ItemStack> accepts;
    private final BooleanSupplier vanillaView;
    private final Player player;
    /**
     * Cached stack returned by m_7993_ in vanilla view, so repeated calls return the same instance
     * while the shown item and size stay unchanged.
     */
    private ItemStack synchronizedItem = ItemStack.f_41583_;
    /**
     * Full stored m_41613_ seen by the last vanilla-view m_7993_ call; other calls leave it as it
     * was.
     */
    private int synchronizedCount;

    public ItemHandlerCraftingSlot(Player player, Supplier<IItemHandler> handler, IntSupplier sourceIndex, Predicate<ItemStack> accepts, BooleanSupplier vanillaView, int x, int y) {
        super(new SimpleContainer(1), 0, x, y);
        this.player = player;
        this.handler = handler;
        this.sourceIndex = sourceIndex;
        this.accepts = accepts;
        this.vanillaView = vanillaView;
    }

    public ItemStack stored() {
        return handler.get().getStackInSlot(sourceIndex.getAsInt());
    }

    /**
     * The stack argument is ignored: the limit is the handler's limit for the source slot alone.
     */
    public int storageLimit(ItemStack stack) {
        return handler.get().getSlotLimit(sourceIndex.getAsInt());
    }

    /**
     * Asks the handler, by simulation only, whether the capped amount could be extracted. For
     * example, with 100 stored and m_41741_ 64, it simulates taking 64 and compares the result
     * with m_41728_.
     */
    public boolean canReplace() {
        ItemStack stored = stored();
        ItemStack maximum = stored.m_255036_(Math.min(stored.m_41613_(), stored.m_41741_()));
        return ItemStack.m_41728_(maximum, handler.get().extractItem(sourceIndex.getAsInt(), maximum.m_41613_(), true));
    }

    @Override
    public ItemStack m_7993_() {
        ItemStack stored = stored();
        // Outside vanilla view each call returns a new m_41777_ of the stored stack, and the cache
        // and synchronizedCount are left alone.
        if (!vanillaView.getAsBoolean()) return stored.m_41777_();
        synchronizedCount = stored.m_41613_();
        int visible = Math.min(synchronizedCount, stored.m_41741_());
        // A new capped stack is built only when the shown size or the item (by m_150942_) no
        // longer matches the cache.
        if (synchronizedItem.m_41613_() != visible || !ItemStack.m_150942_(synchronizedItem, stored)) {
            synchronizedItem = stored.m_255036_(visible);
        }
        return synchronizedItem;
    }

    public int synchronizedCount() {
        return synchronizedCount;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        ItemStack stored = stored();
        // Both accepts and the handler's isItemValid must pass. In vanilla view the slot must also
        // be empty, hold the same item by m_150942_, or hold no more than m_41741_ and pass
        // canReplace.
        return accepts.test(stack) && handler.get().isItemValid(sourceIndex.getAsInt(), stack) &&
                (!vanillaView.getAsBoolean() || stored.m_41619_() || ItemStack.m_150942_(stored, stack) || stored.m_41613_() <= stored.m_41741_() && canReplace());
    }

    @Override
    public boolean m_8010_(Player player) {
        // Pickup is allowed on an empty slot, or when a simulated extraction of one item returns a
        // non-empty stack.
        return stored().m_41619_() || !handler.get().extractItem(sourceIndex.getAsInt(), 1, true).m_41619_();
    }

    @Override
    public int m_5866_(ItemStack stack) {
        // The smaller of the handler's slot limit and the stack's own m_41741_.
        return Math.min(storageLimit(stack), stack.m_41741_());
    }

    @Override
    public ItemStack m_6201_(int amount) {
        // A real extraction, not a simulation; the handler's result is returned unchanged.
        return handler.get().extractItem(sourceIndex.getAsInt(), amount, false);
    }

    /**
     * Inserts directly into the backing handler, bypassing the vanilla
     * per-slot display cap.
     */
    public ItemStack m_150656_(ItemStack stack, int amount) {
        // On an empty stack, a non-positive amount or rejection by m_5857_, the stack comes back
        // untouched.
        if (stack.m_41619_() || amount <= 0 || !m_5857_(stack)) return stack;
        // Only the accepted part leaves the stack. With 10 held, amount 6 and 2 returned by
        // insertItem, m_41774_ receives 6 - 2 = 4.
        int offered = Math.min(stack.m_41613_(), amount);
        ItemStack rest = handler.get().insertItem(sourceIndex.getAsInt(), stack.m_255036_(offered), false);
        stack.m_41774_(offered - rest.m_41613_());
        return stack;
    }

    @Override
    public void m_5852_(ItemStack desired) {
        // Works from the current view, so in vanilla view the difference is taken against the
        // capped stack, not the full stored amount.
        ItemStack current = m_7993_();
        boolean sameItem = ItemStack.m_150942_(current, desired);
        // For the same item, only the surplus is removed and only the shortfall is inserted:
        // current 20 and desired 15 remove 5 and add 0. For a different item, all 20 are removed
        // and all 15 inserted.
        int remove = sameItem ? Math.max(0, current.m_41613_() - desired.m_41613_()) : current.m_41613_();
        if (remove > 0) m_6201_(remove);
        int add = sameItem ? Math.max(0, desired.m_41613_() - current.m_41613_()) : desired.m_41613_();
        if (add > 0) {
            ItemStack rest = handler.get().insertItem(sourceIndex.getAsInt(), desired.m_255036_(add), false);
            // Whatever the handler refuses is passed to player.m_150109_().m_150079_.
            if (!rest.m_41619_()) player.m_150109_().m_150079_(rest);
        }
    }
}
