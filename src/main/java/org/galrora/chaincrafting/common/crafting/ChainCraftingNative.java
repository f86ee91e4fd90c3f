/*
 * Runs server-side crafting work for players in a crafting menu, spread across ticks so no single
 * tick does it all. A request from a client layout queues a Job that repeats one recipe, and tree
 * queues a TreeJob that runs a NativeCraftingTree execution. Both are kept per player id, and tick
 * advances each one against a nanosecond deadline, then reports progress or the final outcome
 * through the Consumer handed in at creation. Layout hints sent by layouts are queued in HINTS and
 * passed to the live recipe index a few at a time during tick. The preparation and prepare methods
 * fill the 3x3 grid from the inventory, and take pulls the crafted output and deposits it.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;

public final class ChainCraftingNative {

    /**
     * Holds at most one Job per player. tick uses the insertion order for round robin: it removes
     * an unfinished job and puts it back, which moves it to the end.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();

    /**
     * Tree jobs per player, rotated by tick in the same way as JOBS. A new tree for the same
     * player overwrites the old entry.
     */
    private static final Map<UUID, TreeJob> TREES = new LinkedHashMap<>();

    /**
     * The time from m_46467_ at the last accepted request per player. It is written only when a
     * request is accepted, so refused requests do not push back the next allowed one.
     */
    private static final Map<UUID, Long> REQUEST_TIMES = new HashMap<>();

    /**
     * Layouts waiting to be checked, keyed by signature, together with the player and the context
     * they arrived in. A later packet merges into them only while the menu is the same.
     */
    private record Hints(ServerPlayer player, ChainCraftingContext context, Map<String, NativeCraftingLayout> layouts) {}

    private static final Map<UUID, Hints> HINTS = new LinkedHashMap<>();

    private ChainCraftingNative() {}

    /**
     * True while the player has either a Job or a TreeJob queued.
     */
    public static boolean active(ServerPlayer player) {
        return JOBS.containsKey(player.m_20148_()) || TREES.containsKey(player.m_20148_());
    }

    /**
     * Uses the physical contents of the context as the stock to plan against.
     */
    static boolean tree(ServerPlayer player, ChainCraftingContext context, ItemStack target, int goal, ChainCraftingPlan.Options options, int additional, boolean maximum, int rootLimit, Consumer<ChainCraftingService.Status> report) {
        return tree(player, context, target, goal, options, NativeCraftingTree.physical(context), additional, maximum, rootLimit, report);
    }

    /**
     * Returns false only when inspect finds no tree for the target. Otherwise it delegates and
     * returns true, even if the goal is already met.
     */
    static boolean tree(ServerPlayer player, ChainCraftingContext context, ItemStack target, int goal, ChainCraftingPlan.Options options, List<ItemStack> stock, int additional, boolean maximum, int rootLimit, Consumer<ChainCraftingService.Status> report) {
        var tree = NativeCraftingTree.inspect(
                player.m_9236_(),
                ChainCraftingRecipeIndex.live(player.m_9236_()),
                target,
                options,
                stock);
        if (tree == null) return false;
        return tree(player, context, tree, goal, stock, additional, maximum, rootLimit, report);
    }

    /**
     * When the stock already holds the goal, it reports complete right away and queues nothing.
     * With additional > 0 it reports 0 of additional, otherwise have of goal. For example, goal 10
     * with 12 on hand reports complete 12/10.
     */
    static boolean tree(ServerPlayer player, ChainCraftingContext context, NativeCraftingTree tree, int goal, List<ItemStack> stock, int additional, boolean maximum, int rootLimit, Consumer<ChainCraftingService.Status> report) {
        var target = tree.root.item;
        int have = tree.count(stock);
        if (have >= goal) {
            report.accept(new ChainCraftingService.Status(false, "complete", additional > 0 ? 0 : have, additional > 0 ? additional : goal, 0, target));
            return true;
        }
        // put replaces any earlier tree job for this player. The replaced job's guard supplier
        // then returns false, because it compares the map entry to itself.
        var job = new TreeJob(player, context, tree, goal, stock, additional, maximum, rootLimit, report);
        TREES.put(player.m_20148_(), job);
        job.status(true, "running", target);
        return true;
    }

    private static final class TreeJob {
        final ServerPlayer player;
        final ChainCraftingContext context;
        final NativeCraftingTree.Execution execution;
        final Consumer<ChainCraftingService.Status> report;
        final int additional;
        NativeCraftingTree.BudgetTask budget;
        int ticks;
        long nanos;
        long peak;

        TreeJob(ServerPlayer player, ChainCraftingContext context, NativeCraftingTree tree, int goal, List<ItemStack> stock, int additional, boolean maximum, int rootLimit, Consumer<ChainCraftingService.Status> report) {
            this.player = player;
            this.context = context;
            this.report = report;
            this.additional = additional;
            // Lets the execution check that this job is still the one registered for the player.
            // Once the job is cancelled or replaced, the check fails.
            execution = new NativeCraftingTree.Execution(player, context, tree, goal, maximum, rootLimit,
                    () -> TREES.get(player.m_20148_()) == this);

            // For maximum runs, or when rootLimit is 1, the budget covers only what can be reached
            // now: the current count plus one root gain, capped at goal. For example, goal 64,
            // have 3 and gain 4 give budgetGoal 7. The sum is taken as a long so it cannot
            // overflow before the cap.
            int budgetGoal = maximum || rootLimit == 1
                    ? (int) Math.min(goal, (long) tree.count(stock) + tree.gain(tree.root))
                    : goal;
            budget = tree.withPlayer(player).budget(stock, budgetGoal);
        }

        /**
         * The budget check runs first and may take several ticks; false means not finished yet.
         * Only after it finishes with a ready result does execution advance. A result that is not
         * ready throws a Failure naming the first shortage, or the root item if the list of
         * shortages is empty.
         */
        boolean advance(long deadline) {
            ticks++;
            if (budget != null) {
                if (!budget.advance(deadline)) return false;
                var result = budget.result;
                // Cleared so later ticks go straight to the execution.
                budget = null;
                if (!result.ready()) {
                    throw new ChainCraftingPlanner.Failure(
                            result.reason(),
                            result.shortages().isEmpty()
                                    ? execution.tree.root.item
                                    : result.shortages().get(0).item());
                }
            }
            return execution.advance();
        }

        /**
         * Counts one job and the batches run so far. nanos and peak are the total and the longest
         * tick slice, both filled in by tick.
         */
        ChainCraftingService.ExecutionStats stats() {
            return new ChainCraftingService.ExecutionStats(
                    1,
                    0,
                    execution.batches,
                    0,
                    nanos,
                    peak);
        }

        /**
         * A final status also sends the stats to ChainCraftingService. When additional > 0,
         * progress counts items made rather than items held. A completed single-root run reports
         * have as the total, and falls back to the count of the last output when have is 0, so the
         * report shows what that one craft gave.
         */
        void status(boolean active, String reason, ItemStack detail) {
            if (!active) ChainCraftingService.nativeStats(player, stats());
            int have = additional > 0 ? execution.made() : execution.have();
            if (!active && reason.equals("complete") && execution.rootLimit == 1
                    && have == 0) have = execution.last.m_41613_();
            int total = !active && reason.equals("complete")
                    && execution.rootLimit == 1
                            ? have
                            : additional > 0 ? additional : execution.goal;
            report.accept(new ChainCraftingService.Status(
                    active,
                    reason,
                    have,
                    total,
                    execution.batches,
                    detail.m_41777_()));
        }
    }

    /**
     * Null when the player has no tree job.
     */
    static ChainCraftingService.ExecutionStats treeStats(ServerPlayer player) {
        TreeJob job = TREES.get(player.m_20148_());
        return job == null ? null : job.stats();
    }

    /**
     * Uses m_150942_ when expected passes m_41782_, and m_41656_ otherwise. An actual stack for
     * which m_41619_ holds never matches.
     */
    public static boolean matchesOutput(ItemStack expected, ItemStack actual) {
        return !actual.m_41619_() && (expected.m_41782_()
                ? ItemStack.m_150942_(expected, actual)
                : ItemStack.m_41656_(expected, actual));
    }

    /**
     * Drops packets for a different menu id and packets with more than 32 layouts. If the pending
     * hint belongs to the same menu, the new layouts merge into it; otherwise they start a new map
     * and replace it. tick works through the result later.
     */
    public static void layouts(ServerPlayer player, ChainCraftingNetwork.NativeLayoutsRequest packet) {
        if (player.f_36096_.f_38840_ != packet.menu() || packet.layouts().size() > 32) return;
        var context = ChainCraftingContext.create(player);
        if (context == null || !context.valid(player)) return;
        var hint = HINTS.get(player.m_20148_());
        var pending = hint != null && hint.context().menu == context.menu
                ? hint.layouts()
                : new LinkedHashMap<String, NativeCraftingLayout>();
        for (var layout : packet.layouts()) {
            // Once 128 signatures are pending, only signatures already present can be updated, so
            // the map never grows past 128.
            if (pending.size() >= 128 && !pending.containsKey(layout.signature())) continue;
            pending.put(layout.signature(), layout);
        }
        HINTS.put(player.m_20148_(), new Hints(player, context, pending));
    }

    /**
     * A quantity of 0 means a plain request, with no target amount and no budget check.
     */
    public static void request(ServerPlayer player,
                               ChainCraftingNetwork.NativeCraftRequest packet,
                               Consumer<ChainCraftingService.Status> report) {
        request(player, packet, 0, report);
    }

    public static void request(ServerPlayer player,
                               ChainCraftingNetwork.NativeQuantityRequest packet,
                               Consumer<ChainCraftingService.Status> report) {
        request(player, packet.request(), packet.amount(), report);
    }

    /**
     * Checks run in a fixed order, and each refusal reports its own reason: "changed" for a wrong
     * menu, non-explicit options or a blocked recipe, then "busy", "retry", "table" and "cursor".
     * Only when every check passes does it record the time and queue a Job, replacing any earlier
     * one. It then reports running with a total of quantity, or 64 for maximum, or else 1.
     */
    private static void request(ServerPlayer player,
                               ChainCraftingNetwork.NativeCraftRequest packet,
                               int quantity,
                               Consumer<ChainCraftingService.Status> report) {
        var layout = packet.layout();
        if (player.f_36096_.f_38840_ != packet.menu() || !packet.options().explicit()
                || packet.options().blocked().contains(layout.recipe())) {
            report.accept(new ChainCraftingService.Status(false, "changed", 0, 0, 0, ItemStack.f_41583_));
            return;
        }
        if (ChainCraftingViewer.active(player)) {
            report.accept(new ChainCraftingService.Status(false, "busy", 0, 0, 0, ItemStack.f_41583_));
            return;
        }
        long now = player.m_284548_().m_46467_();
        var previous = REQUEST_TIMES.get(player.m_20148_());
        // For example, previous 100 and now 103 differ by 3, which is under 5, so the request is
        // refused; at 105 it is accepted.
        if (previous != null && now - previous < 5) {
            report.accept(new ChainCraftingService.Status(false, "retry", 0, 0, 0, ItemStack.f_41583_));
            return;
        }
        var context = ChainCraftingContext.create(player);
        var recipe = ChainCraftingRecipeIndex.live(player.m_9236_()).nativeRecipe(layout.recipe());
        if (context == null || !context.valid(player) || recipe == null) {
            report.accept(new ChainCraftingService.Status(false, "table", 0, 0, 0, ItemStack.f_41583_));
            return;
        }
        if (!context.menu.m_142621_().m_41619_()) {
            report.accept(new ChainCraftingService.Status(false, "cursor", 0, 0, 0, ItemStack.f_41583_));
            return;
        }
        // The time is recorded before the Job is built, and the Job constructor can throw a
        // Failure for "quantity".
        REQUEST_TIMES.put(player.m_20148_(), now);
        JOBS.put(player.m_20148_(), new Job(player, context, recipe, layout, packet.maximum(), quantity, report));
        report.accept(new ChainCraftingService.Status(true, "running", 0,
                quantity > 0 ? quantity : packet.maximum() ? 64 : 1, 0, layout.target()));
    }

    /**
     * Dry run against the inventory's current snapshot.
     */
    static ChainCraftingPlanner.Stock preparation(Player player,
                                                  List<Slot> grid,
                                                  ChainCraftingInventory inventory,
                                                  List<ItemStack> wanted) {
        return preparation(player, grid, inventory, inventory.snapshot(), wanted);
    }

    /**
     * Simulates filling the grid and moves nothing. It returns the stock left after the simulated
     * moves, or throws a Failure. It first requires protection to allow every wanted item as a
     * source. grid needs at least 9 slots and wanted needs 9 entries. For example, a slot holding
     * 5 of X that wants 3 keeps 3 and returns 2 to stock; if it wants 8 it keeps 5, and 3 must be
     * taken from stock.
     */
    static ChainCraftingPlanner.Stock preparation(Player player,
                                                  List<Slot> grid,
                                                  ChainCraftingInventory inventory,
                                                  List<ItemStack> snapshot,
                                                  List<ItemStack> wanted) {
        var protection = ChainCraftingProtection.policy(player);
        for (var item : wanted) {
            if (!protection.allowsSource(item)) throw new ChainCraftingPlanner.Failure("protected", item);
        }
        var stock = ChainCraftingPlanner.Stock.fromSnapshot(snapshot, inventory.rules());
        for (int i = 0; i < 9; i++) {
            var slot = grid.get(i);
            var held = slot.m_7993_();
            var target = wanted.get(i);
            // Only items held in the slot that equal the target count toward it, up to the
            // target's count.
            int retained = target.m_41619_() || !ItemStack.m_150942_(held, target)
                    ? 0
                    : Math.min(held.m_41613_(), target.m_41613_());
            // A slot that needs more items must accept the target and hold its full count, or the
            // layout no longer fits.
            if (retained < target.m_41613_() && (!slot.m_5857_(target)
                    || slot.m_5866_(target) < target.m_41613_())) {
                throw new ChainCraftingPlanner.Failure("changed", target);
            }
            var extra = held.m_255036_(Math.max(0, held.m_41613_() - retained));
            // The surplus must be removable by the player and must fit in the simulated stock.
            if (!extra.m_41619_() && (!slot.m_8010_(player) || !stock.add(extra))) {
                throw new ChainCraftingPlanner.Failure("space", extra);
            }
        }
        // Runs after all surplus has gone back to stock, so items freed from one slot can supply
        // another.
        for (int i = 0; i < 9; i++) {
            if (wanted.get(i).m_41619_()) continue;
            var target = wanted.get(i);
            var held = grid.get(i).m_7993_();
            int retained = ItemStack.m_150942_(held, target) ? Math.min(held.m_41613_(), target.m_41613_()) : 0;
            if (retained < target.m_41613_() && !stock.removeAcross(target.m_255036_(target.m_41613_() - retained))) {
                throw new ChainCraftingPlanner.Failure("materials", target);
            }
        }
        return stock;
    }

    static void prepare(Player player,
                        List<Slot> grid,
                        ChainCraftingInventory inventory,
                        List<ItemStack> wanted) {
        prepare(player, grid, inventory, wanted, () -> {
        });
    }

    static void prepare(Player player,
                        List<Slot> grid,
                        ChainCraftingInventory inventory,
                        List<ItemStack> wanted,
                        Runnable authorized) {
        prepare(player, grid, inventory, wanted, authorized, inventory.snapshot());
    }

    /**
     * Does the dry run first, then moves surplus out of each slot, then tops up each short slot
     * from the inventory. authorized runs before every change to a slot, so it can stop the work
     * between moves by throwing.
     */
    static void prepare(Player player,
                        List<Slot> grid,
                        ChainCraftingInventory inventory,
                        List<ItemStack> wanted,
                        Runnable authorized,
                        List<ItemStack> snapshot) {
        // Dry run first so nothing is moved when the grid cannot be filled
        preparation(player, grid, inventory, snapshot, wanted);

        for (int i = 0; i < 9; i++) {
            authorized.run();
            var slot = grid.get(i);
            var held = slot.m_7993_();
            var target = wanted.get(i);
            int retained = !target.m_41619_() && ItemStack.m_150942_(held, target) ? Math.min(held.m_41613_(), target.m_41613_()) : 0;
            var extra = held.m_255036_(Math.max(0, held.m_41613_() - retained));
            if (extra.m_41619_()) continue;
            var rejected = inventory.deposit(extra);
            // The slot keeps what it retained plus whatever the inventory rejected, so nothing is
            // lost when the deposit falls short.
            slot.m_5852_(held.m_255036_(retained + rejected.m_41613_()));
            if (!rejected.m_41619_()) throw new ChainCraftingPlanner.Failure("space", rejected);
        }
        for (int i = 0; i < 9; i++) {
            // Reads the slot again after the first pass. For example, wanted 4 and held 1 means 3
            // are added.
            if (wanted.get(i).m_41619_() || grid.get(i).m_7993_().m_41613_() >= wanted.get(i).m_41613_()) continue;
            authorized.run();
            inventory.add(grid.get(i), wanted.get(i).m_255036_(wanted.get(i).m_41613_() - grid.get(i).m_7993_().m_41613_()));
        }
    }

    /**
     * No cap on quantity and no authorization check.
     */
    static ItemStack take(ServerPlayer player,
                         ChainCraftingContext context,
                         CraftingRecipe recipe,
                         ItemStack target) {
        return take(player, context, recipe, target, Integer.MAX_VALUE, () -> true);
    }

    static ItemStack take(ServerPlayer player,
                         ChainCraftingContext context,
                         CraftingRecipe recipe,
                         ItemStack target,
                         int maximum,
                         BooleanSupplier authorized) {
        return take(player, context, recipe, target, maximum, authorized, () -> {
        });
    }

    static ItemStack take(ServerPlayer player,
                         ChainCraftingContext context,
                         CraftingRecipe recipe,
                         ItemStack target,
                         int maximum,
                         BooleanSupplier authorized,
                         Runnable committed) {
        // By default the shown output must match target by matchesOutput.
        return take(player, context, recipe, target, maximum, authorized, committed,
                shown -> matchesOutput(target, shown));
    }

    /**
     * The predicate passed to context.take returns false when outputCheck rejects the shown
     * result. It throws "quantity" when the count is above maximum or above m_41741_, and "space"
     * when the inventory cannot take it. committed runs once the output is taken. Validity and
     * authorization are checked both before and after the deposit, so a cancel at either point
     * reports the output as "cancelled".
     */
    static ItemStack take(ServerPlayer player,
                         ChainCraftingContext context,
                         CraftingRecipe recipe,
                         ItemStack target,
                         int maximum,
                         BooleanSupplier authorized,
                         Runnable committed,
                         Predicate<ItemStack> outputCheck) {
        var output = context.take(recipe, shown -> {
            if (!outputCheck.test(shown)) return false;
            if (shown.m_41613_() > maximum || shown.m_41613_() > shown.m_41741_()) {
                throw new ChainCraftingPlanner.Failure("quantity", shown);
            }
            if (!context.inventory.canAccept(shown)) {
                throw new ChainCraftingPlanner.Failure("space", shown);
            }
            return true;
        }, authorized, true);
        if (output.m_41619_()) throw new ChainCraftingPlanner.Failure("changed", target);
        committed.run();
        if (!context.valid(player) || !authorized.getAsBoolean()) {
            throw new ChainCraftingPlanner.Failure("cancelled", output);
        }

        // Whatever deposit returns goes through m_142503_. If the cursor stack then fails
        // m_41619_, the output did not fully fit.
        context.menu.m_142503_(context.inventory.deposit(output));
        if (!context.menu.m_142621_().m_41619_()) {
            throw new ChainCraftingPlanner.Failure("space", context.menu.m_142621_());
        }
        if (!context.valid(player) || !authorized.getAsBoolean()) {
            throw new ChainCraftingPlanner.Failure("cancelled", output);
        }
        return output;
    }

    /**
     * One recipe repeated from a client layout. wanted and expected carry the state from one batch
     * to the next, batches and made count progress, and budget is present only for runs with a
     * quantity until its check finishes.
     */
    private static final class Job {
        final ServerPlayer player;
        final Level level;
        final ChainCraftingContext context;
        final CraftingRecipe recipe;
        final ItemStack target;
        final List<ItemStack> original;
        final NativeCraftingInputs.Domains domains;
        final boolean maximum;
        final int quantity;
        final Consumer<ChainCraftingService.Status> report;
        List<ItemStack> wanted;
        ChainCraftingSnapshot expected;
        int batches;
        int made;
        NativeCraftingTree.BudgetTask budget;

        Job(ServerPlayer player,
            ChainCraftingContext context,
            CraftingRecipe recipe,
            NativeCraftingLayout layout,
            boolean maximum,
            int quantity,
            Consumer<ChainCraftingService.Status> report) {
            this.player = player;
            this.level = player.m_9236_();
            this.context = context;
            this.recipe = recipe;
            this.target = layout.target().m_41777_();
            this.original = layout.grid().stream().map(ItemStack::m_41777_).toList();
            this.wanted = original;
            this.maximum = maximum;
            this.quantity = quantity;
            this.report = report;
            // Input domains are worked out once from the original layout and reused for every
            // batch.
            this.domains = NativeCraftingInputs.domains(recipe, original);
            expected = ChainCraftingSnapshot.capture(context);
            // Only quantity runs get a budget check. The goal is the tree's current count plus
            // quantity, computed as a long; a goal above Integer.MAX_VALUE throws "quantity" from
            // the constructor.
            if (quantity > 0) {
                var base = NativeCraftingTree.physical(expected);
                var tree = NativeCraftingTree.layout(level, ChainCraftingRecipeIndex.live(level), recipe, layout, base);
                long goal = (long) tree.count(base) + quantity;
                if (goal > Integer.MAX_VALUE) {
                    throw new ChainCraftingPlanner.Failure("quantity", target);
                }
                budget = tree.withPlayer(player).budget(base, (int) goal);
            }
        }

        /**
         * Counts matching items in stored inventory and in the grid as a long, capped at
         * Integer.MAX_VALUE.
         */
        private int countTarget() {
            long count = context.inventory.countStored(item -> ItemStack.m_150942_(item, target));
            for (Slot slot : context.grid) {
                if (ItemStack.m_150942_(slot.m_7993_(), target)) count += slot.m_7993_().m_41613_();
            }
            return (int) Math.min(Integer.MAX_VALUE, count);
        }

        /**
         * The total is quantity when set, else 64 for maximum, else made with a floor of 1.
         */
        void status(boolean active, String reason, ItemStack detail) {
            report.accept(new ChainCraftingService.Status(
                    active,
                    reason,
                    made,
                    quantity > 0
                            ? quantity
                            : maximum ? 64 : Math.max(1, made),
                    batches,
                    detail));
        }

        /**
         * Runs one batch per call. True means finished, with the status already sent; false means
         * tick should queue it again.
         */
        boolean advance(long deadline) {
            // Cancels when the player is gone or has changed level, when the context is invalid,
            // or when the live index no longer returns this exact recipe instance.
            if (player.m_213877_() || !player.m_6084_()
                    || player.m_9236_() != level
                    || !context.valid(player)
                    || ChainCraftingRecipeIndex.live(level).nativeRecipe(recipe.m_6423_()) != recipe) {
                throw new ChainCraftingPlanner.Failure("cancelled", ItemStack.f_41583_);
            }
            if (!context.menu.m_142621_().m_41619_()) {
                throw new ChainCraftingPlanner.Failure("cursor", ItemStack.f_41583_);
            }
            // expected is captured after each batch, so any outside change to the inventory or
            // grid between ticks ends the job.
            if (!expected.matches(context)) {
                throw new ChainCraftingPlanner.Failure("changed", target);
            }

            if (budget != null) {
                if (!budget.advance(deadline)) return false;
                var result = budget.result;
                budget = null;
                if (!result.ready()) {
                    throw new ChainCraftingPlanner.Failure(
                            result.reason(),
                            result.shortages().isEmpty()
                                    ? target
                                    : result.shortages().get(0).item());
                }
            }

            // Only sources marked extractable are offered for binding, and protection filters
            // those.
            var state = expected.inventory();
            try {
                var inventorySnapshot = new ArrayList<ItemStack>();
                for (int i = 0; i < state.size(); i++) {
                    if (expected.sources().get(i).extract()) inventorySnapshot.add(state.get(i));
                }
                var protection = ChainCraftingProtection.policy(player);
                var actual = NativeCraftingInputs.bind(
                        domains,
                        wanted,
                        context.grid.stream().map(Slot::m_7993_).toList(),
                        inventorySnapshot.stream().filter(protection::allowsSource).toList());
                if (actual == null) throw new ChainCraftingPlanner.Failure("materials", target);
                ChainCraftingProtection.check(player, recipe, actual);
                // Besides validity, the guard requires this job to still be registered, so a
                // cancel that lands during prepare stops it between slot moves.
                prepare(player, context.grid, context.inventory, actual, () -> {
                    if (!context.valid(player) || JOBS.get(player.m_20148_()) != this
                            || ChainCraftingRecipeIndex.live(level).nativeRecipe(recipe.m_6423_()) != recipe) {
                        throw new ChainCraftingPlanner.Failure("cancelled", ItemStack.f_41583_);
                    }
                }, state);
            } catch (ChainCraftingPlanner.Failure failure) {
                // When materials run out after at least one batch of an open-ended run, that
                // counts as a normal finish.
                if (quantity == 0 && batches > 0 && failure.reason.equals("materials")) {
                    status(false, "complete", ItemStack.f_41583_);
                    return true;
                }
                throw failure;
            }

            // Counted before taking, so a recipe that also uses the target item is measured by net
            // change.
            int before = countTarget();
            ItemStack output;
            try {
                // A maximum run caps each take at 64 - made. With made 60, an output above 4
                // throws "quantity", which after any batch counts as complete.
                output = take(player, context, recipe, target, maximum ? 64 - made : Integer.MAX_VALUE,
                        () -> JOBS.get(player.m_20148_()) == this
                                && ChainCraftingRecipeIndex.live(level).nativeRecipe(recipe.m_6423_()) == recipe);
            } catch (ChainCraftingPlanner.Failure failure) {
                if (batches > 0 && failure.reason.equals("quantity")) {
                    status(false, "complete", ItemStack.f_41583_);
                    return true;
                }
                throw failure;
            }
            batches++;
            // made falls back to the output count when the net gain is not positive, so progress
            // still moves forward.
            int gained = ItemStack.m_150942_(output, target)
                    ? countTarget() - before
                    : output.m_41613_();
            made += gained > 0 ? gained : output.m_41613_();
            // A quantity run ends once made reaches quantity. It fails with "complex" after 4,096
            // batches, and with "cycle" when a batch gave no net gain.
            if (quantity > 0) {
                if (made >= quantity) {
                    status(false, "complete", output);
                    return true;
                }
                if (batches >= 4_096) {
                    throw new ChainCraftingPlanner.Failure("complex", target);
                }
                if (gained <= 0) {
                    throw new ChainCraftingPlanner.Failure("cycle", target);
                }
            } else if (!maximum || made >= 64 || batches >= 64 || gained <= 0) {
                status(false, "complete", output);
                return true;
            }

            // Reuse leftovers that still match the original layout for the next batch
            var next = new ArrayList<ItemStack>();
            for (int i = 0; i < 9; i++) {
                var left = context.grid.get(i).m_7993_();
                var wantedStack = original.get(i);
                // A leftover is kept only at the layout's count, and the original stack is used in
                // every other case.
                next.add(left.m_41619_() || !ItemStack.m_41656_(left, wantedStack)
                        ? wantedStack.m_41777_()
                        : left.m_255036_(wantedStack.m_41613_()));
            }
            wanted = List.copyOf(next);
            // Snapshot taken with state as its base, so the check at the start of the next call
            // compares against the result of this batch.
            expected = ChainCraftingSnapshot.capture(context, state);
            // Progress is reported every 10 batches.
            if (batches % 10 == 0) status(true, "running", output);
            return false;
        }
    }

    /**
     * Runs hints first, then Jobs, then TreeJobs. Each phase stops once the deadline has passed.
     * It loops over copies of the entries so the maps can change during the loop.
     */
    static void tick(long deadline) {
        // Layout hints get a small time slice and at most a few checks per tick
        long hintDeadline = Math.min(deadline, System.nanoTime() + 500_000);
        boolean added = false;
        int checked = 0;
        for (var entry : List.copyOf(HINTS.entrySet())) {
            var hint = entry.getValue();
            // Each hint is removed before it is processed and put back only if layouts remain.
            // That drops hints whose context is no longer valid and moves partly processed players
            // to the end.
            HINTS.remove(entry.getKey());
            if (!hint.context().valid(hint.player())) continue;
            var recipes = ChainCraftingRecipeIndex.live(hint.player().m_9236_());
            // checked is shared across all players, so at most 4 remember calls happen per tick.
            // The post-increment can leave checked at 5, which still ends the outer loop.
            while (!hint.layouts().isEmpty() && System.nanoTime() < hintDeadline && checked++ < 4) {
                var key = hint.layouts().keySet().iterator().next();
                added |= recipes.remember(hint.layouts().remove(key));
            }
            if (!hint.layouts().isEmpty()) HINTS.put(entry.getKey(), hint);
            if (System.nanoTime() >= hintDeadline || checked >= 4) break;
        }
        // Listeners are told once per tick, and only when some layout was actually remembered.
        if (added) {
            ChainCraftingViewer.layoutsChanged();
            ChainCraftingService.layoutsChanged();
        }

        for (var entry : List.copyOf(JOBS.entrySet())) {
            if (System.nanoTime() >= deadline) break;
            var job = entry.getValue();
            try {
                // A finished job is removed only if it is still the one mapped. An unfinished job
                // that is still current is moved to the end.
                if (job.advance(deadline)) JOBS.remove(entry.getKey(), job);
                else if (JOBS.get(entry.getKey()) == job) {
                    JOBS.remove(entry.getKey());
                    JOBS.put(entry.getKey(), job);
                }
            } catch (ChainCraftingPlanner.Failure failure) {
                JOBS.remove(entry.getKey(), job);
                // "native_inputs" is reported to the client as "changed".
                job.status(false, failure.reason.equals("native_inputs") ? "changed" : failure.reason, failure.missing);
            } catch (RuntimeException error) {
                JOBS.remove(entry.getKey(), job);
                // Any other runtime error ends the job with "changed" and uses the cursor stack as
                // the detail.
                job.status(false, "changed", job.context.menu.m_142621_());
            } finally {
                // Runs on every attempt, whether it succeeds, fails or throws.
                job.context.menu.m_38946_();
            }
        }

        for (var entry : List.copyOf(TREES.entrySet())) {
            if (System.nanoTime() >= deadline) break;
            var job = entry.getValue();
            long started = System.nanoTime();
            try {
                boolean complete = job.advance(deadline);
                // A job replaced or cancelled during advance gets no further report here.
                if (TREES.get(entry.getKey()) != job) continue;
                if (complete) {
                    TREES.remove(entry.getKey());
                    job.status(false, "complete", job.execution.last);
                } else {
                    TREES.remove(entry.getKey());
                    TREES.put(entry.getKey(), job);
                    if (job.ticks % 10 == 0) job.status(true, "running", job.execution.last);
                }
            } catch (ChainCraftingPlanner.Failure failure) {
                TREES.remove(entry.getKey(), job);
                job.status(false, failure.reason, failure.missing);
            } catch (RuntimeException error) {
                TREES.remove(entry.getKey(), job);
                job.status(false, "changed", job.context.menu.m_142621_());
            } finally {
                // Timing covers the whole slice, including failures, and feeds the tree stats.
                long duration = System.nanoTime() - started;
                job.nanos += duration;
                job.peak = Math.max(job.peak, duration);
                job.context.menu.m_38946_();
            }
        }
    }

    /**
     * Removes both kinds of job and reports "cancelled" for each one that was present.
     */
    public static void cancel(ServerPlayer player) {
        var removed = JOBS.remove(player.m_20148_());
        if (removed != null) removed.status(false, "cancelled", ItemStack.f_41583_);
        var removedTree = TREES.remove(player.m_20148_());
        if (removedTree != null) removedTree.status(false, "cancelled", ItemStack.f_41583_);
    }

    /**
     * Drops all of the player's state without sending any status.
     */
    static void logout(UUID player) {
        JOBS.remove(player);
        TREES.remove(player);
        REQUEST_TIMES.remove(player);
        HINTS.remove(player);
    }

    /**
     * Drops every player's jobs, request times and hints without sending any status.
     */
    static void clear() {
        JOBS.clear();
        TREES.clear();
        REQUEST_TIMES.clear();
        HINTS.clear();
    }
}
