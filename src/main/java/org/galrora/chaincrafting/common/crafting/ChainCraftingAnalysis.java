/*
 * Works out, in time slices, how a target amount could be crafted. input builds a stock snapshot
 * and counts the target items already held, counting matching items in the crafting grid as well.
 * advance first runs a NativeCraftingTree inspection. If that yields a tree, a tree budget task
 * follows; if not, a ChainCraftingPlanner analysis task follows. The result is stored once the
 * chosen task finishes. blueprint then re-targets a finished analysis to another amount.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class ChainCraftingAnalysis {

    /**
     * The three flags are passed to the planner analysis task as its detail, costs and materials
     * switches; the tree budget path does not read them.
     */
    enum Purpose {
        AVAILABILITY(false, false, false),
        INSPECTION(true, false, false),
        VIEWER(true, false, true),
        CANDIDATE(true, true, false),
        PREVIEW(true, true, true);

        final boolean detail;
        final boolean costs;
        final boolean materials;

        Purpose(boolean detail, boolean costs, boolean materials) {
            this.detail = detail;
            this.costs = costs;
            this.materials = materials;
        }
    }

    /**
     * inventory and rules are parallel by cell index, so rules must have at least as many entries
     * as inventory.
     */
    record Input(List<ItemStack> inventory, List<ChainCraftingPlanner.CellRule> rules, int have, int goal) {

        /**
         * Copies of the non-empty items whose cell rule allows consuming them.
         */
        List<ItemStack> accessible() {
            ArrayList<ItemStack> stock = new ArrayList<>();
            for (int cell = 0; cell < inventory.size(); cell++) {
                ItemStack item = inventory.get(cell);
                if (!item.m_41619_() && rules.get(cell).canConsume(item)) stock.add(item.m_41777_());
            }
            return stock;
        }
    }

    record Result(
        ChainCraftingPlan.Analysis analysis,
        ChainCraftingPlanner.Plan plan,
        ChainCraftingCosts.Metrics metrics,
        ChainCraftingMaterials.Report materials) {
    }

    static Input input(ChainCraftingContext context, ItemStack target, int amount, boolean add) {
        return input(context, context.inventory.snapshot(), target, amount, add);
    }

    /**
     * have counts matching items in the stock and in the grid, capped at Integer.MAX_VALUE. goal
     * is have + amount when add is set, otherwise amount. For example, with have 10, add gives
     * goal 15, while a plain amount of 5 gives goal 5, which is already met.
     */
    static Input input(ChainCraftingContext context, List<ItemStack> snapshot, ItemStack target, int amount, boolean add) {
        ChainCraftingPlanner.Stock stock = ChainCraftingPlanner.Stock.fromSnapshot(snapshot, context.inventory.rules());
        long existing = stock.count(item -> ItemStack.m_150942_(item, target));
        for (Slot slot : context.grid) if (ItemStack.m_150942_(slot.m_7993_(), target)) existing += slot.m_7993_().m_41613_();
        int have = (int) Math.min(Integer.MAX_VALUE, existing);
        long goal = add ? (long) have + amount : amount;
        // Raises Failure "quantity" when the goal does not fit in an int.
        if (goal > Integer.MAX_VALUE) throw new ChainCraftingPlanner.Failure("quantity", target);
        List<ChainCraftingPlanner.CellRule> rules = context.inventory.rules();
        // When the goal is already met, grid items are appended as separate cells with the
        // PLAYER_SLOT rule instead of being merged into the stock. The rules list is copied first
        // so the context's own list is not extended.
        if (have >= goal) {
            List<ItemStack> inventory = new ArrayList<>(stock.view());
            rules = new ArrayList<>(rules);
            for (Slot slot : context.grid) {
                inventory.add(slot.m_7993_().m_41777_());
                rules.add(ChainCraftingPlanner.PLAYER_SLOT);
            }
            return new Input(inventory, rules, have, (int) goal);
        }
        for (Slot slot : context.grid) {
            // Otherwise every grid stack must be merged into the stock, or Failure "space" is
            // raised for that stack.
            if (!stock.add(slot.m_7993_())) throw new ChainCraftingPlanner.Failure("space", slot.m_7993_());
        }
        return new Input(List.copyOf(stock.view()), rules, have, (int) goal);
    }

    private final Level level;
    private final ChainCraftingRecipeIndex index;
    private final ChainCraftingPlan.Options options;
    private final ItemStack target;
    private final Input input;
    private final List<ItemStack> physical;
    private final Player player;
    private final Purpose purpose;
    private NativeCraftingTree.InspectionTask inspection;
    private NativeCraftingTree tree;
    private NativeCraftingTree.BudgetTask budget;
    private ChainCraftingPlanner planner;
    private ChainCraftingPlanner.AnalysisTask simulation;
    private Result result;

    ChainCraftingAnalysis(Level level, ChainCraftingRecipeIndex index, ChainCraftingPlan.Options options,
            ItemStack target, Input input, List<ItemStack> physical, Player player, Purpose purpose) {
        this.level = level;
        this.index = index;
        this.options = options;
        this.target = target.m_255036_(1);
        this.input = input;
        this.physical = physical;
        this.player = player;
        this.purpose = purpose;
        inspection = NativeCraftingTree.inspection(level, index, target, options, physical);
    }

    /**
     * Returns true once a result exists. Each task returns false when the deadline passes and
     * continues on the next call. inspection is cleared after it finishes so it never runs twice,
     * and whether tree is null decides which task follows.
     */
    boolean advance(long deadline) {
        if (result != null) return true;
        if (inspection != null) {
            if (!inspection.advance(deadline)) return false;
            tree = inspection.result;
            inspection = null;
            if (tree != null) budget = tree.withPlayer(player).budget(physical, input.goal());
            else {
                planner = new ChainCraftingPlanner(level, index, options).withPlayer(player);
                simulation = planner.analysisTask(input.inventory(), target, input.goal(), input.rules(),
                    purpose.detail, purpose.costs, purpose.materials);
            }
        }
        if (budget != null) {
            if (!budget.advance(deadline)) return false;
            // The tree path has no planner plan and uses empty metrics.
            result = new Result(budget.result, null, ChainCraftingCosts.Metrics.empty(), budget.materials);
        } else {
            if (!simulation.advance(deadline)) return false;
            result = new Result(simulation.result(), planner.planned(), planner.metrics(), planner.materials());
        }
        return true;
    }

    Result result() {
        return result;
    }

    Result complete() {
        // Long.MAX_VALUE as the deadline, repeated until every stage has finished.
        while (!advance(Long.MAX_VALUE)) {
        }
        return result;
    }

    /**
     * Needs a finished advance and a current analysis with a root node at position 0. On the tree
     * path, only the root node's amount and the analysis amount are replaced; every other field is
     * kept.
     */
    ChainCraftingPlan.Analysis blueprint(int amount, ChainCraftingPlan.Analysis current) {
        if (tree == null) return planner.blueprint(target, amount, current);
        ArrayList<ChainCraftingPlan.Node> nodes = new ArrayList<>(current.nodes());
        ChainCraftingPlan.Node root = nodes.get(0);
        nodes.set(0, new ChainCraftingPlan.Node(root.id(), root.parent(), root.slot(), root.parentRecipe(),
            root.key(), root.item(), amount, root.available(), root.produced(), root.missing(),
            root.batches(), root.recipe(), root.reason(), root.tool()));
        return new ChainCraftingPlan.Analysis(target, amount, current.have(), current.batches(), current.ready(),
            current.reason(), nodes, current.shortages());
    }
}
