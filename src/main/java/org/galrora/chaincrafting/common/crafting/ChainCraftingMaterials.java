/*
 * Replays a planned chain of craft steps against an inventory snapshot to report, for each item
 * and tag, how much is needed, how much is in stock and how much must be crafted. It also reports
 * how each consuming node's need splits between stock, leftovers shared from other crafts and its
 * own crafting. Measurement works through phases that collect the items the steps use, load
 * consumable stock as lots, map parent recipe slots to child node keys, replay the steps and build
 * the material list; its advance calls can be bounded by a deadline and resumed. Each Balance
 * consumes its lots oldest first. Report serialises the result, and both the builder and the
 * reader cap it at 512 materials and MAX_USAGES allocations.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * Tracks how each material of a crafting chain is covered by stock, shared leftovers or new crafts.
 * Items are keyed by exact item and NBT.
 */
public final class ChainCraftingMaterials {

    /**
     * A cap on Allocation entries summed over all materials, enforced both while building a report
     * and while reading one.
     */
    private static final int MAX_USAGES = 4608;

    private ChainCraftingMaterials() {}

    public record Allocation(String key, int required, int stock, int shared, int make) {

        /**
         * Covers stock and shared only; make is the part still to be crafted.
         */
        public int allocated() {
            return add(stock, shared);
        }
    }

    public record Material(ItemStack item, int required, int available, int make, List<Allocation> uses) {

        /**
         * The item is replaced by item.m_255036_(1), and uses is fixed to an unmodifiable list.
         */
        public Material {
            item = item.m_255036_(1);
            uses = List.copyOf(uses);
        }

        /**
         * Balance.value stores required already reduced by the reused amount, so this difference
         * gives it back. For example, uses totalling 10 with 3 reused are stored as required 7,
         * and reused() returns 3.
         */
        public int reused() {
            return Math.max(0, uses.stream().mapToInt(Allocation::required).reduce(0, ChainCraftingMaterials::add) - required);
        }
    }

    public record Report(boolean complete, List<Material> materials, Map<String, Allocation> allocations) {

        public Report(boolean complete, List<Material> materials) {
            this(complete, materials, Map.of());
        }

        /**
         * allocations is always rebuilt from materials, so any map passed in is discarded.
         */
        public Report {
            materials = List.copyOf(materials);
            allocations = Map.copyOf(index(materials));
        }

        public static Report empty() {
            return new Report(false, List.of());
        }

        public Allocation allocation(String key) {
            return allocations.get(key);
        }

        /**
         * Uses that share a key are summed field by field, even across different materials. For
         * example, a key needing 2 of one item and 3 of another gets a merged required of 5.
         */
        private static Map<String, Allocation> index(List<Material> materials) {
            Map<String, Allocation> result = new HashMap<>();
            for (Material material : materials) {
                for (Allocation use : material.uses()) {
                    result.merge(use.key(), use, (first, second) -> new Allocation(
                            first.key(),
                            add(first.required(), second.required()),
                            add(first.stock(), second.stock()),
                            add(first.shared(), second.shared()),
                            add(first.make(), second.make())));
                }
            }
            return result;
        }

        /**
         * The field order here must match read() exactly. Keys are written with a limit of 64, the
         * same limit read() uses.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.writeBoolean(complete);
            buffer.m_130130_(materials.size());
            for (Material material : materials) {
                buffer.m_130055_(material.item());
                buffer.m_130130_(material.required());
                buffer.m_130130_(material.available());
                buffer.m_130130_(material.make());
                buffer.m_130130_(material.uses().size());
                for (Allocation use : material.uses()) {
                    buffer.m_130072_(use.key(), 64);
                    buffer.m_130130_(use.required());
                    buffer.m_130130_(use.stock());
                    buffer.m_130130_(use.shared());
                    buffer.m_130130_(use.make());
                }
            }
        }

        public static Report read(FriendlyByteBuf buffer) {
            boolean complete = buffer.readBoolean();
            // The material count is capped at 512. Each material's use length may be at most
            // MAX_USAGES minus the uses already read, so the total across materials never exceeds
            // MAX_USAGES.
            int count = ChainCraftingCosts.number(buffer, 512);
            List<Material> materials = new ArrayList<>();
            int total = 0;
            for (int i = 0; i < count; i++) {
                ItemStack item = buffer.m_130267_();
                int required = number(buffer);
                int available = number(buffer);
                int make = number(buffer);
                int length = ChainCraftingCosts.number(buffer, MAX_USAGES - total);
                total += length;
                List<Allocation> uses = new ArrayList<>();
                for (int j = 0; j < length; j++) {
                    uses.add(new Allocation(
                            buffer.m_130136_(64),
                            number(buffer), number(buffer), number(buffer), number(buffer)));
                }
                materials.add(new Material(item, required, available, make, uses));
            }
            // The two-argument constructor re-derives allocations from the materials just read.
            return new Report(complete, materials);
        }

        private static int number(FriendlyByteBuf buffer) {
            return ChainCraftingCosts.number(buffer, Integer.MAX_VALUE);
        }
    }

    private record ItemKey(Item item, CompoundTag tag) {

        /**
         * Record equality compares the Item and the tag, so stacks with equal tags share one
         * Balance.
         */
        static ItemKey of(ItemStack item) {
            return new ItemKey(item.m_41720_(), item.m_41783_());
        }
    }

    /** A batch of one material: existing stock, a craft output or a returned remainder. */
    private static final class Lot {
        /**
         * Decreases as consumers draw from this lot; a lot is removed from the queue once its
         * count reaches zero.
         */
        int count;
        final String maker;
        final boolean existing;
        final boolean returned;

        Lot(int count, String maker, boolean existing, boolean returned) {
            this.count = count;
            this.maker = maker;
            this.existing = existing;
            this.returned = returned;
        }
    }

    /**
     * Accumulates one consuming key's need for one material until Balance.value turns it into an
     * Allocation.
     */
    private static final class Use {
        final String key;
        int required;
        int stock;
        int shared;
        int make;

        Use(String key) {
            this.key = key;
        }

        Allocation value() {
            return new Allocation(key, required, stock, shared, make);
        }
    }

    /**
     * available counts stock loaded from the inventory; required, make and reused grow as steps
     * consume this material.
     */
    private static final class Balance {
        final ItemStack item;
        final Deque<Lot> lots = new ArrayDeque<>();
        final Map<String, Use> uses = new LinkedHashMap<>();
        int available;
        int required;
        int make;
        int reused;

        Balance(ItemStack item) {
            this.item = item.m_255036_(1);
        }

        /**
         * Draws from the oldest lots without recording a Use, for reusable grid slots. The result
         * tells whether any drawn lot was existing stock, which decides whether the matching
         * remainder counts as existing again.
         */
        boolean retain(int count) {
            boolean existing = false;
            while (count > 0 && !lots.isEmpty()) {
                Lot lot = lots.peekFirst();
                int taken = Math.min(count, lot.count);
                count -= taken;
                lot.count -= taken;
                existing |= lot.existing;
                if (lot.count == 0) lots.removeFirst();
            }
            return existing;
        }

        /**
         * Each drawn amount is classed for the consuming key. Existing lots count as stock, lots
         * made by this same key count as make, and anything else counts as shared. A shortfall
         * after every lot is used up is added to make for both the Use and the Balance. For
         * example, consuming 6 from an existing lot of 3 gives 3 stock and 3 make.
         */
        void consume(int count, String key, String feedbackMaker) {
            Use use = uses.computeIfAbsent(key, Use::new);
            use.required = add(use.required, count);
            required = add(required, count);
            int remaining = count;
            while (remaining > 0 && !lots.isEmpty()) {
                Lot lot = lots.peekFirst();
                int taken = Math.min(remaining, lot.count);
                remaining -= taken;
                lot.count -= taken;
                if (lot.existing) use.stock = add(use.stock, taken);
                else if (!lot.returned && lot.maker.equals(key)) use.make = add(use.make, taken);
                else use.shared = add(use.shared, taken);
                // When the consumed item matches the step's own output, lots made by that step
                // count as reused rather than as new crafting. The same applies to returned
                // remainders.
                boolean feedback = !lot.existing && feedbackMaker != null &&
                        lot.maker.equals(feedbackMaker);
                if (lot.returned || feedback) reused = add(reused, taken);
                else if (!lot.existing) make = add(make, taken);
                if (lot.count == 0) lots.removeFirst();
            }
            use.make = add(use.make, remaining);
            make = add(make, remaining);
        }

        Material value() {
            // The reported required excludes the reused amount and is floored at zero.
            return new Material(item, Math.max(0, required - reused), available, make,
                    uses.values().stream().map(Use::value).toList());
        }
    }

    /**
     * Every counter is updated through this, so sums clamp at Integer.MAX_VALUE instead of
     * wrapping negative.
     */
    private static int add(int first, int second) {
        return (int) Math.min(Integer.MAX_VALUE, (long) first + second);
    }

    private static Balance balance(Map<ItemKey, Balance> balances, ItemStack item) {
        ItemKey key = ItemKey.of(item);
        Balance existing = balances.get(key);
        if (existing != null) return existing;
        Balance result = new Balance(item);
        // The stored key holds the tag's m_6426_ result, while lookups use the stack's own tag.
        balances.put(new ItemKey(key.item(), key.tag() == null ? null : key.tag().m_6426_()), result);
        return result;
    }

    /** Runs a whole measurement in one call. */
    static Report measure(
            List<ItemStack> inventory,
            List<ChainCraftingPlanner.CellRule> rules,
            List<ChainCraftingPlanner.Step> steps,
            List<ChainCraftingPlan.Node> nodes,
            ChainCraftingRecipeIndex index,
            boolean complete) {
        Measurement task = new Measurement(inventory, rules, steps, nodes, index, complete);
        // Long.MAX_VALUE as the deadline lets advance run until the result is set.
        while (!task.advance(Long.MAX_VALUE)) {}
        return task.result;
    }

    static final class Measurement {
        final List<ItemStack> inventory;
        final List<ChainCraftingPlanner.CellRule> rules;
        final List<ChainCraftingPlanner.Step> steps;
        final List<ChainCraftingPlan.Node> nodes;
        final ChainCraftingRecipeIndex index;
        final Map<ItemKey, Balance> balances = new LinkedHashMap<>();
        final Set<Item> relevant = new HashSet<>();
        final Map<String, String> inputs = new HashMap<>();
        final List<Material> materials = new ArrayList<>();
        Iterator<Balance> remaining;
        /**
         * phase and cursor record where advance resumes after its deadline passes.
         */
        int phase;
        int cursor;
        int usages;
        boolean complete;
        Report result;

        Measurement(
                List<ItemStack> inventory,
                List<ChainCraftingPlanner.CellRule> rules,
                List<ChainCraftingPlanner.Step> steps,
                List<ChainCraftingPlan.Node> nodes,
                ChainCraftingRecipeIndex index,
                boolean complete) {
            this.inventory = inventory;
            this.rules = rules;
            this.steps = steps;
            this.nodes = nodes;
            this.index = index;
            this.complete = complete;
        }

        boolean advance(long deadline) {
            // Each pass of the loop does one unit of work and then checks the deadline. The return
            // value tells whether the report is ready; once it is, later calls return true at
            // once.
            while (result == null && System.nanoTime() < deadline) {
                if (phase == 0) {
                    if (cursor == steps.size()) {
                        phase = 1;
                        cursor = 0;
                        continue;
                    }
                    for (ItemStack item : steps.get(cursor++).grid()) {
                        if (!item.m_41619_()) relevant.add(item.m_41720_());
                    }
                    continue;
                }
                if (phase == 1) {
                    if (cursor == inventory.size()) {
                        phase = 2;
                        cursor = 0;
                        continue;
                    }
                    int cell = cursor++;
                    ItemStack item = inventory.get(cell);
                    // Only items that appear in some step's grid and pass canConsume become stock
                    // lots, in inventory order, so consumption draws from earlier cells first.
                    if (!item.m_41619_() && relevant.contains(item.m_41720_()) && rules.get(cell).canConsume(item)) {
                        Balance balance = balance(balances, item);
                        balance.available = add(balance.available, item.m_41613_());
                        balance.lots.addLast(new Lot(item.m_41613_(), "", true, false));
                    }
                    continue;
                }
                if (phase == 2) {
                    if (cursor == nodes.size()) {
                        phase = 3;
                        cursor = 0;
                        continue;
                    }
                    ChainCraftingPlan.Node node = nodes.get(cursor++);
                    // Builds the lookup used by step(), keyed by parent key, recipe and slot
                    // signature and mapped to the child node that feeds that slot. Nodes without a
                    // valid parent or recipe, or with a slot outside 0 to 8, are skipped.
                    if (node.parent() >= 0 && node.parent() < nodes.size() && node.parentRecipe() != null) {
                        CraftingRecipe recipe = index.recipe(node.parentRecipe(), nodes.get(node.parent()).item());
                        if (recipe != null && node.slot() >= 0 && node.slot() < 9) {
                            inputs.put(nodes.get(node.parent()).key() + "|" + node.parentRecipe() + "|" +
                                    index.metadata(recipe).signatures().get(node.slot()), node.key());
                        }
                    }
                    continue;
                }
                if (phase == 3) {
                    if (cursor == steps.size()) {
                        phase = 4;
                        remaining = balances.values().iterator();
                        continue;
                    }
                    step(steps.get(cursor++));
                    continue;
                }
                if (remaining.hasNext()) {
                    Balance balance = remaining.next();
                    // A balance that was only produced and never consumed is left out of the
                    // report.
                    if (balance.required == 0) continue;
                    // A material over the limits is dropped and the report is marked incomplete,
                    // but the loop goes on, so a later material with fewer uses can still fit.
                    if (materials.size() >= 512 || usages + balance.uses.size() > MAX_USAGES) {
                        complete = false;
                        continue;
                    }
                    usages += balance.uses.size();
                    materials.add(balance.value());
                    continue;
                }
                // The sort is stable, so materials that need crafting come first and each group
                // keeps its original order.
                materials.sort(Comparator.comparingInt(material -> material.make() > 0 ? 0 : 1));
                result = new Report(complete, materials);
            }
            return result != null;
        }

        private void step(ChainCraftingPlanner.Step step) {
            CraftingRecipe recipe = index.recipe(step);
            boolean[] retainedExisting = new boolean[step.grid().size()];
            for (int slot = 0; slot < step.grid().size(); slot++) {
                ItemStack item = step.grid().get(slot);
                if (item.m_41619_()) continue;
                // A reusable slot only reserves items through retain(); it records no requirement
                // for any key.
                if (step.uses().get(slot).reusable()) {
                    retainedExisting[slot] = balance(balances, item).retain(item.m_41613_());
                    continue;
                }
                String key = recipe == null ? null :
                        inputs.get(step.key() + "|" + step.recipe() + "|" +
                                index.metadata(recipe).signatures().get(slot));
                // An input with no mapped child node is charged to an empty key, and the report is
                // marked incomplete.
                if (key == null) {
                    key = "";
                    complete = false;
                }
                balance(balances, item).consume(item.m_41613_(), key,
                        ItemStack.m_150942_(item, step.output()) ? step.key() : null);
            }
            ItemStack output = step.output();
            // The output lot is added only after all inputs are consumed, so a step never feeds on
            // its own output in the same step.
            if (!output.m_41619_()) balance(balances, output).lots.addLast(
                    new Lot(output.m_41613_(), step.key(), false, false));
            for (int slot = 0; slot < step.remaining().size(); slot++) {
                ItemStack item = step.remaining().get(slot);
                if (item.m_41619_()) continue;
                // A remainder counts as existing stock only when its slot was reusable, the
                // remainder m_41656_-matches the grid item, and retain drew from existing stock
                // for that slot.
                boolean retained = step.uses().get(slot).reusable() &&
                        ItemStack.m_41656_(item, step.grid().get(slot));
                balance(balances, item).lots.addLast(
                        new Lot(item.m_41613_(), step.key(), retained && retainedExisting[slot], true));
            }
        }
    }
}
