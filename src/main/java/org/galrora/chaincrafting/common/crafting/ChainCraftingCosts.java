/*
 * Estimates what a planned chain of crafting steps costs in reusable tools and what it leaves
 * over, and encodes that estimate for the network. measure drives a Measurement through fixed
 * phases: it collects the items the steps touch, filters the inventory by the per-cell rules, and
 * seeds item balances. It then replays every step to record tool demands and balance changes,
 * prices each demand against matching inventory stacks, and turns leftover production into
 * surplus. Capacities use -1 for unknown and Integer.MAX_VALUE for unlimited, and the wire codec
 * remaps -1 so the non-negative check in number accepts it.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.galrora.chaincrafting.api.CraftingToolAdapter;

public final class ChainCraftingCosts {

    public static final int MAX_CANDIDATES = 16;

    // Unknown capacity (-1) travels as this value; a real capacity equal to it is sent one lower.
    private static final int UNKNOWN_WIRE = Integer.MAX_VALUE - 2;

    /**
     * number rejects negatives, so -1 cannot travel as itself, while Integer.MAX_VALUE (unlimited)
     * passes through unchanged. Example: -1 is written as 2147483645, and a real 2147483645 is
     * written and read back as 2147483644.
     */
    private static int capacityWrite(int capacity) {
        return capacity == -1 ? UNKNOWN_WIRE : capacity == UNKNOWN_WIRE ? capacity - 1 : capacity;
    }

    /**
     * Inverse of capacityWrite: only the reserved value turns back into -1, and any other value
     * from 0 to Integer.MAX_VALUE is returned as read.
     */
    private static int capacityRead(FriendlyByteBuf buffer) {
        int capacity = number(buffer, Integer.MAX_VALUE);
        return capacity == UNKNOWN_WIRE ? -1 : capacity;
    }

    /**
     * One accessible stack that could serve a tool demand, with the uses predicted for it (-1
     * unknown, Integer.MAX_VALUE unlimited).
     */
    public record Reserve(ItemStack item, int uses) {

        public Reserve {
            item = item.m_41777_();
        }
    }

    /**
     * required counts the reusable slot uses, available sums the uses of matching accessible
     * stacks, and spare counts uses by tools that did not come from the inventory. freshUses is
     * the capacity predicted for a repaired copy, and conservative marks an estimate that involved
     * unknown or cautious values.
     */
    public record Tool(ItemStack item, int required, int available, int spare, int freshUses, boolean conservative, List<Reserve> stock) {

        public Tool {
            item = item.m_255036_(1);
            stock = List.copyOf(stock);
        }
    }

    public record Surplus(ItemStack item, int amount) {

        public Surplus {
            item = item.m_255036_(1);
        }
    }

    public record Metrics(int steps, boolean complete, List<Tool> tools, List<Surplus> surplus) {

        /**
         * List.copyOf gives unmodifiable snapshots and throws on a null list or null element.
         */
        public Metrics {
            tools = List.copyOf(tools);
            surplus = List.copyOf(surplus);
        }

        /**
         * Zero steps and complete=false, so an empty result never reads as a finished chain.
         */
        public static Metrics empty() {
            return new Metrics(0, false, List.of(), List.of());
        }

        /**
         * Field order must match read exactly, and capacities go through capacityWrite so the -1
         * marker survives the reader's bounds check.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(this.steps);
            buffer.writeBoolean(this.complete);
            buffer.m_130130_(this.tools.size());
            for (Tool tool : this.tools) {
                buffer.m_130055_(tool.item);
                buffer.m_130130_(tool.required);
                buffer.m_130130_(capacityWrite(tool.available));
                buffer.m_130130_(tool.spare);
                buffer.m_130130_(capacityWrite(tool.freshUses));
                buffer.writeBoolean(tool.conservative);
                buffer.m_130130_(tool.stock.size());
                for (Reserve reserve : tool.stock) {
                    buffer.m_130055_(reserve.item);
                    buffer.m_130130_(capacityWrite(reserve.uses));
                }
            }
            buffer.m_130130_(this.surplus.size());
            for (Surplus surplus : this.surplus) {
                buffer.m_130055_(surplus.item);
                buffer.m_130130_(surplus.amount);
            }
        }

        /**
         * Every count is bounded through number, so a malformed buffer throws instead of building
         * huge lists. The 512 limits match the cap Measurement applies before building Metrics.
         */
        public static Metrics read(FriendlyByteBuf buffer) {
            int steps = number(buffer, 4097);
            boolean complete = buffer.readBoolean();
            List<Tool> tools = new ArrayList<>();
            int size = number(buffer, 512);
            for (int i = 0; i < size; i++) {
                ItemStack item = buffer.m_130267_();
                int required = number(buffer, Integer.MAX_VALUE);
                int available = capacityRead(buffer);
                int spare = number(buffer, Integer.MAX_VALUE);
                int freshUses = capacityRead(buffer);
                boolean conservative = buffer.readBoolean();
                List<Reserve> stock = new ArrayList<>();
                int stockSize = number(buffer, 4096);
                for (int stockIndex = 0; stockIndex < stockSize; stockIndex++) {
                    stock.add(new Reserve(buffer.m_130267_(), capacityRead(buffer)));
                }
                tools.add(new Tool(
                        item,
                        required,
                        available,
                        spare,
                        freshUses,
                        conservative,
                        stock));
            }
            List<Surplus> surplus = new ArrayList<>();
            size = number(buffer, 512);
            for (int i = 0; i < size; i++) {
                surplus.add(new Surplus(buffer.m_130267_(), number(buffer, Integer.MAX_VALUE)));
            }
            return new Metrics(steps, complete, tools, surplus);
        }
    }

    public record Candidate(ResourceLocation recipe, ChainCraftingPlan.Analysis analysis, Metrics metrics) {

        public void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(this.recipe);
            this.analysis.write(buffer);
            this.metrics.write(buffer);
        }

        public static Candidate read(FriendlyByteBuf buffer) {
            return new Candidate(buffer.m_130281_(), ChainCraftingPlan.Analysis.read(buffer), Metrics.read(buffer));
        }
    }

    /**
     * Accepts a value only within 0..max inclusive; anything else throws IllegalArgumentException
     * and aborts the whole read.
     */
    static int number(FriendlyByteBuf buffer, int max) {
        int value = buffer.m_130242_();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("Chain cost exceeds its limit");
        }
        return value;
    }

    public static int uses(ItemStack item) {
        return CraftingCompatibility.uses(item);
    }

    /**
     * Collects every reusable slot use that shares one tool variant, rule and ingredient
     * signature. example and slot remember where it first appeared, so capacity can rerun that
     * recipe with another stack in that slot.
     */
    private static final class Demand {

        final ItemStack item;
        final ItemStack variant;
        final String rule;
        final List<Ingredient> ingredients = new ArrayList<>();
        final ChainCraftingPlanner.Step example;
        final int slot;
        int required;
        int introduced;

        Demand(ItemStack item, ItemStack variant, String rule, ChainCraftingPlanner.Step example, int slot) {
            this.item = item.m_255036_(1);
            this.variant = variant;
            this.rule = rule;
            this.example = example;
            this.slot = slot;
        }
    }

    /**
     * Buckets demands by item, tag, rule and ingredient signature; within a bucket, demands are
     * still told apart by ItemStack.m_150942_ on their variants.
     */
    private record DemandKey(Item item, CompoundTag tag, String rule, String ingredient) {
    }

    /**
     * Decides whether two tools are the same demand. For rules starting with kubejs-damage/, the
     * result also gets m_41721_(0), both when demands are keyed and when inventory stacks are
     * reserved.
     */
    private static ItemStack variant(ItemStack item, String rule) {
        ItemStack result = CraftingCompatibility.variant(item);
        if (rule.startsWith("kubejs-damage/")) {
            result.m_41721_(0);
        }
        return result;
    }

    /**
     * existing means the stack came from the accessible inventory; counted means its use has
     * already been added to a demand's introduced count.
     */
    private record TrackedTool(ItemStack item, boolean existing, boolean counted) {
    }

    /**
     * Takes one item from the first tracked stack matching input under ItemStack.m_150942_ and
     * keeps that stack's flags, removing the source once m_41619_ holds. With no match, both flags
     * are false, so step treats the tool as newly introduced.
     */
    private static TrackedTool takeTool(List<TrackedTool> stock, ItemStack input) {
        for (int i = 0; i < stock.size(); i++) {
            TrackedTool current = stock.get(i);
            if (ItemStack.m_150942_(current.item(), input)) {
                TrackedTool taken = new TrackedTool(current.item().m_255036_(1), current.existing(), current.counted());
                current.item().m_41774_(1);
                if (current.item().m_41619_()) {
                    stock.remove(i);
                }
                return taken;
            }
        }
        return new TrackedTool(input.m_255036_(1), false, false);
    }

    /**
     * existing is the amount held in accessible inventory, and made is the amount the replayed
     * steps produced and have not yet consumed; only made feeds surplus.
     */
    private static final class Balance {

        final ItemStack item;
        long existing;
        int made;

        Balance(ItemStack item) {
            this.item = item.m_255036_(1);
        }
    }

    private record BalanceKey(Item item, CompoundTag tag) {
    }

    /**
     * Looks up first by Item and tag, then by ItemStack.m_150942_ inside the bucket. A new bucket
     * is stored under m_6426_() of the tag while lookups use the stack's own tag, so matching
     * relies on record equality comparing tags by content.
     */
    private static Balance balance(Map<BalanceKey, List<Balance>> balances, ItemStack item) {
        BalanceKey key = new BalanceKey(item.m_41720_(), item.m_41783_());
        List<Balance> bucket = balances.get(key);
        if (bucket == null) {
            bucket = new ArrayList<>();
            balances.put(new BalanceKey(key.item(), key.tag() == null ? null : key.tag().m_6426_()), bucket);
        }
        for (Balance balance : bucket) {
            if (ItemStack.m_150942_(balance.item, item)) {
                return balance;
            }
        }
        Balance balance = new Balance(item);
        bucket.add(balance);
        return balance;
    }

    /**
     * With Long.MAX_VALUE as the deadline, advance runs until the result is built, so this
     * finishes in one call.
     */
    static Metrics measure(List<ItemStack> inventory, List<ChainCraftingPlanner.CellRule> rules, ItemStack target, int targetNeeded, int targetAvailable, List<ChainCraftingPlanner.Step> steps, boolean complete, ChainCraftingRecipeIndex index, Level level, Player player) {
        Measurement measurement = new Measurement(inventory, rules, target, targetNeeded, targetAvailable, steps, complete, index, level, player);
        while (!measurement.advance(Long.MAX_VALUE)) {}
        return measurement.result;
    }

    // Resumable measurement: work is split into phases so it can be spread over several deadlines.
    static final class Measurement {

        final List<ItemStack> inventory;
        /**
         * Inventory stacks that some step mentions and whose cell rule allows consumption; phase 2
         * and reserve both read it.
         */
        final List<ItemStack> accessible = new ArrayList<>();
        final List<ChainCraftingPlanner.CellRule> rules;
        final ItemStack target;
        final int targetNeeded;
        final int targetAvailable;
        final List<ChainCraftingPlanner.Step> steps;
        final boolean complete;
        final ChainCraftingRecipeIndex index;
        final Level level;
        final Player player;
        final Set<Item> relevant = new HashSet<>();
        /**
         * Insertion-ordered maps keep tools and surplus in the order the chain first meets them.
         */
        final Map<DemandKey, List<Demand>> demands = new LinkedHashMap<>();
        final Map<BalanceKey, List<Balance>> balances = new LinkedHashMap<>();
        /**
         * Simulated stock for takeTool: inventory stacks first, then outputs and remainders
         * appended as steps replay.
         */
        final List<TrackedTool> physical = new ArrayList<>();
        final List<Tool> tools = new ArrayList<>();
        final List<Surplus> surplus = new ArrayList<>();
        Iterator<Demand> demandIterator;
        Iterator<Balance> balanceIterator;
        /**
         * The demand being priced in phase 4 and its partial totals, kept across calls so pricing
         * can pause between inventory stacks.
         */
        Demand demand;
        List<Reserve> stock;
        long available;
        boolean conservative;
        int phase;
        /**
         * Indexes steps, inventory or accessible depending on the phase, and is reset whenever a
         * phase that uses it starts.
         */
        int cursor;
        Metrics result;

        Measurement(List<ItemStack> inventory, List<ChainCraftingPlanner.CellRule> rules, ItemStack target, int targetNeeded, int targetAvailable, List<ChainCraftingPlanner.Step> steps, boolean complete, ChainCraftingRecipeIndex index, Level level, Player player) {
            this.inventory = inventory;
            this.rules = rules;
            this.target = target;
            this.targetNeeded = targetNeeded;
            this.targetAvailable = targetAvailable;
            this.steps = steps;
            this.complete = complete;
            this.index = index;
            this.level = level;
            this.player = player;
        }

        /**
         * Each loop pass does one small unit of work after checking the deadline, so the next call
         * resumes exactly from phase and cursor. Returns true once result is set, and immediately
         * on later calls.
         */
        boolean advance(long deadline) {
            while (this.result == null && System.nanoTime() < deadline) {
                if (this.phase == 0) {
                    if (this.cursor == this.steps.size()) {
                        this.phase++;
                        this.cursor = 0;
                        continue;
                    }
                    ChainCraftingPlanner.Step step = this.steps.get(this.cursor++);
                    for (ItemStack item : step.grid()) {
                        if (!item.m_41619_()) {
                            this.relevant.add(item.m_41720_());
                        }
                    }
                    this.relevant.add(step.output().m_41720_());
                    for (ItemStack item : step.remaining()) {
                        if (!item.m_41619_()) {
                            this.relevant.add(item.m_41720_());
                        }
                    }
                    continue;
                }
                if (this.phase == 1) {
                    if (this.cursor == this.inventory.size()) {
                        this.phase++;
                        this.cursor = 0;
                        continue;
                    }
                    int cell = this.cursor++;
                    ItemStack item = this.inventory.get(cell);
                    // rules.get(cell) relies on rules lining up index for index with inventory.
                    if (!item.m_41619_() && this.relevant.contains(item.m_41720_()) && this.rules.get(cell).canConsume(item)) {
                        this.accessible.add(item);
                    }
                    continue;
                }
                if (this.phase == 2) {
                    if (this.cursor == this.accessible.size()) {
                        this.phase++;
                        this.cursor = 0;
                        continue;
                    }
                    ItemStack item = this.accessible.get(this.cursor++);
                    // All accessible stacks count as existing, both in the balances and in the
                    // simulated stock.
                    balance(this.balances, item).existing += item.m_41613_();
                    this.physical.add(new TrackedTool(item.m_41777_(), true, false));
                    continue;
                }
                if (this.phase == 3) {
                    if (this.cursor == this.steps.size()) {
                        this.phase++;
                        this.demandIterator = this.demands.values().stream().flatMap(List::stream).iterator();
                        continue;
                    }
                    step(this.steps.get(this.cursor++));
                    continue;
                }
                if (this.phase == 4) {
                    if (this.demand == null) {
                        if (!this.demandIterator.hasNext()) {
                            this.phase++;
                            this.balanceIterator = this.balances.values().stream().flatMap(List::stream).iterator();
                            continue;
                        }
                        this.demand = this.demandIterator.next();
                        this.cursor = 0;
                        this.stock = new ArrayList<>();
                        this.available = 0;
                        this.conservative = false;
                    }
                    // Each accessible stack is tested against the current demand, one per pass.
                    if (this.cursor < this.accessible.size()) {
                        reserve(this.accessible.get(this.cursor++));
                        continue;
                    }
                    ItemStack repaired = CraftingCompatibility.repaired(this.demand.item);
                    // If no repaired stack is available, kubejs-damage rules fall back to the
                    // demand item with m_41721_(0).
                    if (repaired.m_41619_() && this.demand.rule.startsWith("kubejs-damage/")) {
                        repaired = this.demand.item.m_41777_();
                        repaired.m_41721_(0);
                    }
                    // With still no repaired stack, native-original counts as unlimited and any
                    // other rule as unknown (-1); otherwise the repaired stack is priced like an
                    // inventory stack.
                    int fresh = repaired.m_41619_() ? this.demand.rule.equals("native-original") ? Integer.MAX_VALUE : -1 : capacity(this.index, this.level, this.player, this.demand, repaired).capacity();
                    // A slot the example step already reports as unlimited stays unlimited,
                    // whatever was predicted for the repaired copy.
                    if (this.demand.example.uses().get(this.demand.slot).capacity() == Integer.MAX_VALUE) {
                        fresh = Integer.MAX_VALUE;
                    }
                    this.tools.add(new Tool(this.demand.item, this.demand.required, (int) this.available, this.demand.introduced, fresh, this.conservative || fresh == -1, this.stock));
                    this.demand = null;
                    continue;
                }
                // Phase 5 runs after every demand is priced.
                if (this.balanceIterator.hasNext()) {
                    Balance balance = this.balanceIterator.next();
                    int amount = balance.made;
                    if (ItemStack.m_150942_(balance.item, this.target)) {
                        // For the target, only production beyond the shortfall is surplus.
                        // Example: made 5, targetNeeded 4, targetAvailable 1 gives a shortfall of
                        // 3 and a surplus of 2.
                        amount = Math.max(0, amount - Math.max(0, this.targetNeeded - this.targetAvailable));
                    }
                    // Items that also appear as a tool are left out of surplus, comparing by Item
                    // only.
                    if (amount > 0 && this.tools.stream().noneMatch(tool -> tool.item().m_150930_(balance.item.m_41720_()))) {
                        this.surplus.add(new Surplus(balance.item, amount));
                    }
                    continue;
                }
                // Cutting the lists to the limit Metrics.read enforces marks the result
                // incomplete.
                boolean truncated = this.tools.size() > 512 || this.surplus.size() > 512;
                this.result = new Metrics(
                        this.steps.size(),
                        this.complete && !truncated,
                        this.tools.stream().limit(512).toList(),
                        this.surplus.stream().limit(512).toList());
            }
            return this.result != null;
        }

        /**
         * A demand with no recorded ingredients, as when its recipe was unresolved, accepts no
         * stack, because noneMatch on an empty stream is true.
         */
        private void reserve(ItemStack item) {
            if (!item.m_150930_(this.demand.item.m_41720_())
                    || !ItemStack.m_150942_(variant(item, this.demand.rule), this.demand.variant)
                    || this.demand.ingredients.stream().noneMatch(ingredient -> ingredient.test(item))) {
                return;
            }
            CraftingToolAdapter.Use use = capacity(this.index, this.level, this.player, this.demand, item);
            int capacity = use.capacity();
            this.stock.add(new Reserve(item, capacity));
            this.conservative |= use.conservative() || capacity == -1;
            // Unlimited beats everything, and unknown (-1) beats finite sums. Finite sums add
            // capacity times stack count, capped at Integer.MAX_VALUE - 1 so they never read as
            // unlimited. Example: 10 + 5 × 3 = 25.
            if (this.available == Integer.MAX_VALUE || capacity == Integer.MAX_VALUE) {
                this.available = Integer.MAX_VALUE;
            } else if (this.available == -1 || capacity == -1) {
                this.available = -1;
            } else {
                this.available = Math.min(Integer.MAX_VALUE - 1, this.available + (long) capacity * item.m_41613_());
            }
        }

        private void step(ChainCraftingPlanner.Step step) {
            CraftingRecipe recipe = this.index.recipe(step);
            Map<Integer, TrackedTool> used = new HashMap<>();
            for (int slot = 0; slot < step.grid().size(); slot++) {
                ItemStack input = step.grid().get(slot);
                if (input.m_41619_()) {
                    continue;
                }
                TrackedTool tracked = takeTool(this.physical, input);
                used.put(slot, tracked);
                CraftingToolAdapter.Use use = step.uses().get(slot);
                // Consumption comes from existing first and the rest from made, clamped at 0.
                // Example: with existing 2 and input count 3, existing drops to 0 and made drops
                // by 1.
                Balance balance = balance(this.balances, input);
                int existing = (int) Math.min(balance.existing, input.m_41613_());
                balance.existing -= existing;
                balance.made = Math.max(0, balance.made - (input.m_41613_() - existing));
                if (!use.reusable()) {
                    continue;
                }
                ItemStack variant = variant(input, use.rule());
                // Without a resolved recipe, the signature is the empty string, so such uses are
                // keyed by variant and rule only.
                String ingredient = recipe == null ? "" : this.index.metadata(recipe).signatures().get(slot);
                DemandKey key = new DemandKey(variant.m_41720_(), variant.m_41783_() == null ? null : variant.m_41783_().m_6426_(), use.rule(), ingredient);
                List<Demand> bucket = this.demands.computeIfAbsent(key, ignored -> new ArrayList<>());
                Demand demand = bucket.stream()
                        .filter(candidate -> ItemStack.m_150942_(candidate.variant, variant))
                        .findFirst()
                        .orElse(null);
                if (demand == null) {
                    demand = new Demand(input, variant, use.rule(), step, slot);
                    bucket.add(demand);
                }
                demand.required++;
                if (recipe != null) {
                    demand.ingredients.add(this.index.metadata(recipe).grid().get(slot));
                }
                // Only the first use of a tool that was not taken from the inventory raises
                // introduced. The counted mark stored in used then passes to a matching remainder.
                if (!tracked.existing() && !tracked.counted()) {
                    demand.introduced++;
                }
                used.put(slot, new TrackedTool(tracked.item(), tracked.existing(), true));
            }
            balance(this.balances, step.output()).made += step.output().m_41613_();
            this.physical.add(new TrackedTool(step.output().m_41777_(), false, false));
            for (int slot = 0; slot < step.remaining().size(); slot++) {
                ItemStack returned = step.remaining().get(slot);
                if (returned.m_41619_()) {
                    continue;
                }
                // A remainder inherits the slot tool's flags only when ItemStack.m_41656_ matches
                // them; it returns to existing if it came from inventory, and to made otherwise.
                TrackedTool prior = used.get(slot);
                boolean same = prior != null && ItemStack.m_41656_(prior.item(), returned);
                this.physical.add(new TrackedTool(returned.m_41777_(), same && prior.existing(), same && prior.counted()));
                Balance balance = balance(this.balances, returned);
                if (same && prior.existing()) {
                    balance.existing += returned.m_41613_();
                } else {
                    balance.made += returned.m_41613_();
                }
            }
        }
    }

    /**
     * Puts item into the example grid at the demand's slot and reads that slot's predicted use,
     * keeping it only if its rule equals the demand's. A Failure with reason "tool" gives 0 uses.
     * Other failures, a rule mismatch or no recipe give UNKNOWN_USES flagged conservative.
     */
    private static CraftingToolAdapter.Use capacity(ChainCraftingRecipeIndex index, Level level, Player player, Demand demand, ItemStack item) {
        CraftingRecipe recipe = index.recipe(demand.example);
        if (recipe != null) {
            ArrayList<ItemStack> grid = new ArrayList<>(demand.example.grid());
            grid.set(demand.slot, item.m_255036_(1));
            try {
                CraftingToolAdapter.Use use = CraftingCompatibility.predict(level, player, recipe, ChainCraftingPlanner.grid(grid))
                        .get(demand.slot)
                        .use();
                if (use.rule().equals(demand.rule)) {
                    return use;
                }
            } catch (ChainCraftingPlanner.Failure unavailable) {
                if (unavailable.reason.equals("tool")) {
                    return new CraftingToolAdapter.Use(demand.rule, 0, false);
                }
            }
        }
        return new CraftingToolAdapter.Use(demand.rule, CraftingToolAdapter.UNKNOWN_USES, true);
    }

    private ChainCraftingCosts() {
    }
}
