/*
 * Wraps one player's list of menu slots as cells for the chain-crafting planner. It captures item
 * copies and per-slot access state, checks later that the live slots still agree with those
 * captures, and moves items out of cells into a destination slot or back into the cells. A cell
 * reads through ItemHandlerCraftingSlot when its slot is one, and through the slot's own methods
 * otherwise. Every list-based method pairs entry i with cell i in construction order, so lists
 * taken from one instance only make sense against that same instance. The same Cell objects also
 * serve as the planner's CellRule list.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ChainCraftingInventory {

    /**
     * The constructor rejects larger slot lists with a "complex" failure before it creates any
     * cell.
     */
    public static final int MAX_SLOTS = 4096;

    /**
     * Both lists are index-aligned with the cells, so entry i of each describes cell i at capture
     * time.
     */
    record Capture(List<ItemStack> inventory, List<SourceState> sources) {}

    /**
     * One slot as seen by one player, answering the planner's limit, accept, extract and consume
     * questions; lastAccess holds the most recent SourceState built for this cell.
     */
    private static final class Cell implements ChainCraftingPlanner.CellRule {
        private final Slot slot;
        private final Player player;
        private SourceState lastAccess;

        Cell(Slot slot, Player player) {
            this.slot = slot;
            this.player = player;
        }

        Slot slot() {
            return slot;
        }

        Player player() {
            return player;
        }

        ItemStack stored() {
            return slot instanceof ItemHandlerCraftingSlot source ? source.stored() : slot.m_7993_();
        }

        @Override
        public int limit(ItemStack item) {
            return slot instanceof ItemHandlerCraftingSlot source ?
                    source.storageLimit(item) :
                    slot.m_5866_(item);
        }

        @Override
        public boolean accepts(ItemStack item) {
            // Unlike canExtract, accepting needs both the player check m_8010_ and the item check
            // m_5857_; canExtract ignores its item argument.
            return slot.m_8010_(player) && slot.m_5857_(item);
        }

        @Override
        public boolean canExtract(ItemStack item) {
            return slot.m_8010_(player);
        }

        @Override
        public boolean canConsume(ItemStack item) {
            // The player's protection policy is checked on top of extraction, so a protected stack
            // still counts in count() but is never pulled by take() or add().
            return canExtract(item) && ChainCraftingProtection.policy(player).allowsSource(item);
        }

        SourceState access(ItemStack item) {
            return access(item, canExtract(item));
        }

        /**
         * insert can only be true when extract is, and the cached record is kept whenever extract,
         * insert and limit are unchanged. Repeated captures of an unchanged cell therefore return
         * the same SourceState instance.
         */
        SourceState access(ItemStack item, boolean extract) {
            boolean insert = extract && slot.m_5857_(item);
            int limit = limit(item);
            if (lastAccess == null || lastAccess.extract() != extract || lastAccess.insert() != insert || lastAccess.limit() != limit) {
                lastAccess = new SourceState(slot, extract, insert, limit);
            }
            return lastAccess;
        }
    }

    public record SourceState(Slot slot, boolean extract, boolean insert, int limit) {}

    private final List<Cell> cells = new ArrayList<>();
    private final List<ChainCraftingPlanner.CellRule> rules;

    public ChainCraftingInventory(Player player, List<Slot> slots) {
        if (slots.size() > MAX_SLOTS) throw new ChainCraftingPlanner.Failure("complex", ItemStack.f_41583_);
        for (Slot slot : slots) cells.add(new Cell(slot, player));
        // The rules list is built once here, so rules() returns the same list on every call.
        rules = List.copyOf(cells);
    }

    Capture capture() {
        return capture(List.of());
    }

    /**
     * For each cell, an entry of previous is reused when it m_41728_-matches the current stack;
     * otherwise a new m_41777_ of the stack is stored. A shorter or empty previous list simply
     * means fresh entries from that index on.
     */
    Capture capture(List<ItemStack> previous) {
        ArrayList<ItemStack> inventory = new ArrayList<>(cells.size());
        ArrayList<SourceState> sources = new ArrayList<>(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            ItemStack item = cell.stored();
            boolean extract = cell.canExtract(item);
            inventory.add(i < previous.size() && ItemStack.m_41728_(previous.get(i), item) ? previous.get(i) : item.m_41777_());
            sources.add(cell.access(item, extract));
        }
        return new Capture(List.copyOf(inventory), List.copyOf(sources));
    }

    public List<SourceState> accessState() {
        return cells.stream().map(cell -> cell.access(cell.stored())).toList();
    }

    /**
     * Each field is recomputed exactly as access() derives it. The slot is compared by identity,
     * so states captured from another inventory never match, and a size mismatch fails at once.
     */
    public boolean matchesAccess(List<SourceState> expected) {
        if (expected.size() != cells.size()) return false;
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            SourceState state = expected.get(i);
            ItemStack item = cell.stored();
            boolean extract = cell.canExtract(item);
            if (state.slot() != cell.slot() ||
                    state.extract() != extract ||
                    state.insert() != (extract && cell.slot().m_5857_(item)) ||
                    state.limit() != cell.limit(item)) return false;
        }
        return true;
    }

    public boolean matches(List<ItemStack> expected) {
        if (expected.size() != cells.size()) return false;
        for (int i = 0; i < cells.size(); i++) {
            if (!ItemStack.m_41728_(expected.get(i), cells.get(i).stored())) return false;
        }
        return true;
    }

    /**
     * A single check over both items and access state; a cell that differs in either one fails the
     * whole comparison.
     */
    boolean matches(List<ItemStack> expected, List<SourceState> sources) {
        if (expected.size() != cells.size() || sources.size() != cells.size()) return false;
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            SourceState state = sources.get(i);
            ItemStack item = cell.stored();
            if (!ItemStack.m_41728_(expected.get(i), item) ||
                    state.slot() != cell.slot()) return false;
            boolean extract = cell.canExtract(item);
            if (state.extract() != extract ||
                    state.insert() != (extract && cell.slot().m_5857_(item)) ||
                    state.limit() != cell.limit(item)) return false;
        }
        return true;
    }

    /** Checks the live inventory against the forecast, adopting differences in tool wear. */
    boolean reconcile(ChainCraftingPlanner.Stock forecast) {
        // The loop stops at the first incompatible cell, but any refresh calls made for earlier
        // cells stay in the forecast.
        List<ItemStack> expected = forecast.view();
        if (expected.size() != cells.size()) return false;
        for (int i = 0; i < cells.size(); i++) {
            ItemStack actual = cells.get(i).stored();
            ItemStack predicted = expected.get(i);
            if (ItemStack.m_41728_(actual, predicted)) continue;
            if (!ChainCraftingPlanner.toolWearCompatible(actual, predicted)) return false;
            // Compatible tool wear is taken over into the forecast.
            forecast.refresh(i, actual);
        }
        return true;
    }

    public List<ChainCraftingPlanner.CellRule> rules() {
        return rules;
    }

    ChainCraftingProtection.Policy protection() {
        // Every cell carries the constructor's player, so the first cell stands for all of them;
        // an inventory with no slots falls back to DEFAULT.
        return cells.isEmpty() ? ChainCraftingProtection.DEFAULT : ChainCraftingProtection.policy(cells.get(0).player());
    }

    /**
     * Sums in a long and clamps to Integer.MAX_VALUE so that many large stacks cannot wrap
     * negative. Only extractable cells count here, while countStored also counts stacks the player
     * cannot extract.
     */
    public int count(Predicate<ItemStack> matches) {
        long count = 0;
        for (Cell cell : cells) {
            ItemStack item = cell.stored();
            if (!item.m_41619_() && matches.test(item) && cell.canExtract(item)) count += item.m_41613_();
        }
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    int countStored(Predicate<ItemStack> matches) {
        long count = 0;
        for (Cell cell : cells) {
            ItemStack item = cell.stored();
            if (!item.m_41619_() && matches.test(item)) count += item.m_41613_();
        }
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    public List<ItemStack> snapshot() {
        return cells.stream().map(cell -> cell.stored().m_41777_()).toList();
    }

    public ChainCraftingPlanner.Stock stock(List<ItemStack> snapshot) {
        return new ChainCraftingPlanner.Stock(snapshot, rules());
    }

    /**
     * Adds up the spare room in every accepting cell that holds a matching stack or an m_41619_
     * stack, and stops as soon as the total covers the incoming count. For example, with 20
     * incoming and cells of limit 64 holding 50 and 40, room reaches 14 and then 38, so the method
     * returns true at the second cell.
     */
    boolean canAccept(ItemStack incoming) {
        if (incoming.m_41619_()) return true;
        ItemStack offered = incoming.m_41777_();
        long room = 0;
        for (Cell cell : cells) {
            ItemStack item = cell.stored();
            if ((!item.m_41619_() && !ItemStack.m_150942_(item, offered)) || !cell.accepts(offered)) continue;
            room += Math.max(0, cell.limit(offered) - item.m_41613_());
            if (room >= incoming.m_41613_()) return true;
        }
        return false;
    }

    /**
     * The whole ingredient count comes from a single cell and is never split across several; a
     * cell holding less than the ingredient's count is skipped even when cells together hold
     * enough.
     */
    public ItemStack take(ItemStack ingredient) {
        for (Cell cell : cells) {
            ItemStack current = cell.stored();
            if (current.m_41613_() < ingredient.m_41613_() || !ItemStack.m_150942_(current, ingredient) ||
                    !cell.canConsume(current)) continue;
            ItemStack taken = cell.slot().m_6201_(ingredient.m_41613_());
            if (!taken.m_41619_()) return taken;
        }
        throw new ChainCraftingPlanner.Failure("changed", ingredient);
    }

    void fill(Slot destination, ItemStack requested) {
        // fill only works on a destination whose current stack is m_41619_.
        if (!destination.m_7993_().m_41619_()) throw new ChainCraftingPlanner.Failure("changed", destination.m_7993_());
        add(destination, requested);
    }

    void add(Slot destination, ItemStack requested) {
        ItemStack existing = destination.m_7993_();
        // The destination is validated before anything moves. The combined count is computed as a
        // long so that the limit test cannot overflow.
        if ((!existing.m_41619_() && !ItemStack.m_150942_(existing, requested)) ||
                !destination.m_5857_(requested) ||
                (long) existing.m_41613_() + requested.m_41613_() > destination.m_5866_(requested)) {
            throw new ChainCraftingPlanner.Failure("changed", requested);
        }
        int left = requested.m_41613_();
        // Pulls from cells in order until the request is met. For example, a request of 10 with
        // cells holding 4 and 8 takes 4 and then 6.
        for (Cell cell : cells) {
            if (left == 0) break;
            ItemStack current = cell.stored();
            if (current.m_41619_() || !ItemStack.m_150942_(current, requested) ||
                    !cell.canConsume(current)) continue;
            int amount = Math.min(left, current.m_41613_());
            ItemStack taken = cell.slot().m_6201_(amount);
            ItemStack target = destination.m_7993_();
            if (!taken.m_41619_()) {
                if (target.m_41619_() || ItemStack.m_150942_(target, taken)) {
                    destination.m_5852_(target.m_41619_() ? taken : target.m_255036_(target.m_41613_() + taken.m_41613_()));
                } else {
                    // If the destination stopped matching partway through, the stack just taken is
                    // passed to the player's f_36096_ through m_142503_ before the failure,
                    // instead of being dropped with the local variable.
                    cell.player().f_36096_.m_142503_(taken);
                    throw new ChainCraftingPlanner.Failure("changed", taken);
                }
            }
            // Items already moved into the destination stay there when this or a later check
            // throws; nothing is put back.
            if (!ItemStack.m_41728_(taken, requested.m_255036_(amount))) {
                throw new ChainCraftingPlanner.Failure("changed", taken);
            }
            left -= amount;
        }
        // Runs when the cells together held fewer consumable matching items than requested.
        if (left > 0) throw new ChainCraftingPlanner.Failure("changed", requested);
    }

    /** Inserts into matching stacks first, then into empty cells; returns what did not fit. */
    public ItemStack deposit(ItemStack incoming) {
        ItemStack remaining = incoming.m_41777_();
        for (int pass = 0; pass < 2; pass++) {
            for (Cell cell : cells) {
                if (remaining.m_41619_()) return ItemStack.f_41583_;
                ItemStack stored = cell.stored();
                // In pass 0 the test skips m_41619_ cells, and in pass 1 it skips every other
                // cell, so existing stacks are topped up before empty cells are used.
                if ((pass == 0 == stored.m_41619_()) ||
                        (!stored.m_41619_() && !ItemStack.m_150942_(stored, remaining)) ||
                        !cell.accepts(remaining)) continue;
                int room = Math.max(0, cell.limit(remaining) - stored.m_41613_());
                int offered = Math.min(room, remaining.m_41613_());
                if (offered == 0) continue;
                // The slot hands back what it did not take, and remaining shrinks only by the
                // accepted part. For example, 30 remaining with 20 room offers 20; if nothing
                // comes back, 10 remain.
                ItemStack rest = cell.slot().m_150659_(remaining.m_255036_(offered));
                remaining.m_41774_(offered - rest.m_41613_());
            }
        }
        return remaining;
    }
}
