/*
 * Plans and simulates chains of 3x3 crafting steps that turn a copied inventory into a requested
 * count of a target item, crafting missing ingredients along the way. The work is resumable:
 * PlanTask, AnalysisTask, BatchTask and DemandTask each advance until a System.nanoTime deadline
 * and keep their progress in fields. Planning uses an explicit stack of frames: a ProduceFrame
 * picks recipes for a trace node and pushes a CraftFrame, which assigns Stock cells to the grid,
 * crafts, and pushes a ProduceFrame for any ingredient it cannot place. Failures are thrown as
 * Failure and unwound through that stack, and a frame holding a Checkpoint rolls back the Stock
 * journal, steps, trace nodes and shared demands before it tries another candidate. The trace of
 * nodes carries per-node required, available, produced and missing counts plus a reason, and
 * becomes an Analysis with merged shortages, while blueprint and expand build the same tree
 * without an inventory.
 */
package org.galrora.chaincrafting.common.crafting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.MapExtendingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

import org.galrora.chaincrafting.api.CraftingToolAdapter;
import org.slf4j.LoggerFactory;

/**
 * Instances hold mutable per-run state (steps, path, trace nodes, budget, checkpoints) that
 * initialize resets when a PlanTask starts, so probes, batch trials and blueprints each get their
 * own planner built from the same level, index and options.
 */
public final class ChainCraftingPlanner {

    /**
     * Cap on recorded steps: ProduceFrame fails with "complex" once steps reach it, and CraftFrame
     * fails once a newly added step pushes the count past it.
     */
    public static final int MAX_STEPS = 4096;

    /**
     * Reasons after which BatchTask retries with one batch less; any other reason, or reaching a
     * single batch, ends the search with that analysis.
     */
    private static final Set<String> QUANTITY_FAILURES = Set.of("materials", "tool", "space", "provided", "blocked", "route_missing", "unsupported", "seed", "cycle", "complex");

    private final Level level;
    /**
     * Replaced at the start of each run by sourceIndex.forInputs for that run's inventory and
     * rules, so each run derives its index from the one given to the constructor rather than from
     * the previous run's result.
     */
    private ChainCraftingRecipeIndex index;
    private final ChainCraftingRecipeIndex sourceIndex;
    /**
     * Route ids that selected() tries in list order, only when no fixed or guided choice applies
     * and options are not explicit.
     */
    private final List<ResourceLocation> preferences;
    private final ChainCraftingPlan.Options options;
    /**
     * Every recipe id named in options.choices(); in explicit mode rawCandidates passes this set
     * to index.candidates, otherwise it passes null.
     */
    private final Set<ResourceLocation> selectedIds;

    /**
     * One simulated craft: the recipe id, the nine input stacks, the output, the per-slot stacks
     * returned to the inventory, the trace key of the node it served, and one tool use per grid
     * slot.
     */
    public record Step(ResourceLocation recipe, List<ItemStack> grid, ItemStack output, List<ItemStack> remaining, String key, List<CraftingToolAdapter.Use> uses) {

        /**
         * The uses list is copied and must have exactly one entry per grid slot; the shorter
         * constructors derive it from grid and remaining instead.
         */
        public Step {
            uses = List.copyOf(uses);
            if (uses.size() != grid.size()) throw new IllegalArgumentException("Crafting uses must match the grid");
        }

        public Step(ResourceLocation recipe, List<ItemStack> grid, ItemStack output, List<ItemStack> remaining, String key) {
            this(recipe, grid, output, remaining, key, observedUses(grid, remaining));
        }

        public Step(ResourceLocation recipe, List<ItemStack> grid, ItemStack output, List<ItemStack> remaining) {
            this(recipe, grid, output, remaining, "");
        }

        /**
         * A slot counts as reusable when m_41619_ is false for its input and either the returned
         * stack passes ItemStack.m_41656_ against that input or CraftingCompatibility.isTool
         * accepts it. Reusable slots get a "legacy-remainder" use with UNKNOWN_USES and the flag
         * true, and all others CONSUMED. remaining must be at least as long as grid, because it is
         * read at every grid index.
         */
        private static List<CraftingToolAdapter.Use> observedUses(List<ItemStack> grid, List<ItemStack> remaining) {
            var uses = new ArrayList<CraftingToolAdapter.Use>(grid.size());
            for (int slot = 0; slot < grid.size(); slot++) {
                ItemStack input = grid.get(slot);
                ItemStack returned = remaining.get(slot);
                boolean reusable = !input.m_41619_() &&
                        (!returned.m_41619_() && ItemStack.m_41656_(input, returned) || CraftingCompatibility.isTool(input));
                uses.add(reusable ?
                        new CraftingToolAdapter.Use("legacy-remainder", CraftingToolAdapter.UNKNOWN_USES, true) :
                        CraftingToolAdapter.Use.CONSUMED);
            }
            return uses;
        }
    }

    /**
     * Result of a successful run: the steps in execution order and the inventory as it stands
     * after the last of them.
     */
    public record Plan(List<Step> steps, List<ItemStack> inventory) {}

    /**
     * Unchecked exception used for planning failures. reason is a short code such as "materials",
     * "space" or "complex"; trace is the node list when the failure was raised, empty when
     * captureTrace is off; node is the active node id; completed is the number of steps recorded
     * at that moment, which better() uses to break ties.
     */
    public static final class Failure extends RuntimeException {

        public final String reason;
        public final ItemStack missing;
        public final List<ChainCraftingPlan.Node> trace;
        public final int node;
        public final int completed;

        /**
         * Public form without a trace: node is -1 and completed is 0.
         */
        public Failure(String reason, ItemStack missing) {
            this(reason, missing, List.of(), -1, 0);
        }

        private Failure(String reason, ItemStack missing, List<ChainCraftingPlan.Node> trace, int node, int completed) {
            super(reason);
            this.reason = reason;
            this.missing = missing.m_41777_();
            this.trace = trace;
            this.node = node;
            this.completed = completed;
        }
    }

    /**
     * Wraps any other runtime exception as an "unsupported" failure for the target, logs it with
     * the item's registry key, and keeps the original exception as the cause so its stack trace
     * survives.
     */
    static Failure unexpected(RuntimeException cause, ItemStack target) {
        LoggerFactory.getLogger(ChainCraftingPlanner.class)
                .warn("Unable to evaluate crafting chain for {}",
                        BuiltInRegistries.f_257033_.m_7981_(target.m_41720_()), cause);
        Failure failure = new Failure("unsupported", target);
        failure.initCause(cause);
        return failure;
    }

    /**
     * Steps in execution order; a Checkpoint rollback truncates this list back to the size it had
     * when the checkpoint opened.
     */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Route keys of recipes currently being worked on by open frames or by expand; a recipe whose
     * key is already present is skipped, which stops a recipe from being chosen again inside its
     * own ingredient chain.
     */
    private final Set<String> path = new HashSet<>();
    private Plan planned;
    private ChainCraftingCosts.Metrics metrics = ChainCraftingCosts.Metrics.empty();
    private ChainCraftingMaterials.Report materials = ChainCraftingMaterials.Report.empty();
    /**
     * Shared work counter spent by expand, both frame types and the grid searches; once it drops
     * below zero the current work fails or is marked "complex". initialize resets it to 24000 for
     * every run.
     */
    private int budget = 24_000;
    private List<CellRule> rules;
    /**
     * Starting inventory for the run; children() scans it with the cell rules to pick each child's
     * representative item and available count. buildBlueprint sets both lists empty, so its
     * children are based on ingredient alternatives alone.
     */
    private List<ItemStack> original;

    /**
     * Trace nodes whose id equals their list index; nodeIds maps a node key to that id, and
     * childLinks caches the slot-to-child mapping for each parent key and recipe id.
     */
    private final List<TraceNode> nodes = new ArrayList<>();
    private final Map<String, Integer> nodeIds = new HashMap<>();
    private final Map<String, Map<Integer, Integer>> childLinks = new HashMap<>();
    /**
     * Recipe per node key copied from an earlier trace; selected() falls back to it when no fixed
     * choice applies, so a probe replays the routes of the failed run.
     */
    private Map<String, ResourceLocation> guidedRoutes = new LinkedHashMap<>();
    /**
     * Maps a recipe id to the number of items to craft in one go, as filled by DemandTask;
     * ProduceFrame removes an entry when it starts that recipe, so each demand is applied once.
     */
    private Map<ResourceLocation, Integer> sharedDemands = new HashMap<>();
    /**
     * When true, shortages are filled with virtual items and recorded instead of thrown; only
     * AnalysisTask probes set it, and ProduceFrame switches it off temporarily while it searches
     * for a real route.
     */
    private boolean diagnostic;
    /**
     * Whether a Failure copies the whole trace; AnalysisTask sets it from its detail flag on the
     * planner it belongs to.
     */
    private boolean captureTrace = true;
    /**
     * Node of the frame that last advanced; fail() writes the failure reason onto this node.
     */
    private int currentNode;

    /**
     * Mutable form of a plan node. The root has id 0, parent -1 and slot -1, and every other node
     * records its parent's recipe and the grid slot it fills. copy() feeds the touch() snapshots,
     * and value() builds the immutable node, which does not carry the original flag.
     */
    private static final class TraceNode {

        int id;
        int parent;
        int slot;
        int required;
        int available;
        int produced;
        int missing;
        int batches;
        String key;
        String reason = "";
        ItemStack item;
        ResourceLocation recipe;
        ResourceLocation parentRecipe;
        boolean tool;
        boolean original;

        TraceNode copy() {
            TraceNode copy = new TraceNode();
            copy.id = this.id;
            copy.parent = this.parent;
            copy.slot = this.slot;
            copy.required = this.required;
            copy.available = this.available;
            copy.produced = this.produced;
            copy.missing = this.missing;
            copy.batches = this.batches;
            copy.key = this.key;
            copy.reason = this.reason;
            copy.item = this.item.m_41777_();
            copy.recipe = this.recipe;
            copy.parentRecipe = this.parentRecipe;
            copy.tool = this.tool;
            copy.original = this.original;
            return copy;
        }

        ChainCraftingPlan.Node value() {
            return new ChainCraftingPlan.Node(
                    this.id, this.parent, this.slot, this.parentRecipe, this.key, this.item, this.required, this.available,
                    this.produced, this.missing, this.batches, this.recipe, this.reason, this.tool);
        }
    }

    /**
     * Per-cell inventory policy: limit is the most a cell may hold of an item, accepts gates
     * inserts, canExtract gates counting toward the target, and canConsume gates use as a crafting
     * input and defaults to canExtract.
     */
    public interface CellRule {

        int limit(ItemStack item);

        boolean accepts(ItemStack item);

        default boolean canExtract(ItemStack item) {
            return true;
        }

        default boolean canConsume(ItemStack item) {
            return canExtract(item);
        }
    }

    public static final CellRule PLAYER_SLOT = new CellRule() {

        @Override
        public int limit(ItemStack item) {
            // Capped at 64 even for items whose m_41741_ reports more.
            return Math.min(64, item.m_41741_());
        }

        @Override
        public boolean accepts(ItemStack item) {
            return true;
        }
    };
    private Player craftingPlayer;

    public ChainCraftingPlanner(Level level, Collection<CraftingRecipe> recipes, List<ResourceLocation> preferences) {
        // Builds default options from the preferences and wraps the recipes in a new index.
        this(level, recipes, ChainCraftingPlan.Options.defaults(preferences));
    }

    public ChainCraftingPlanner(Level level, Collection<CraftingRecipe> recipes, ChainCraftingPlan.Options options) {
        this(level, new ChainCraftingRecipeIndex(level, recipes), options);
    }

    public ChainCraftingPlanner(Level level, ChainCraftingRecipeIndex index, ChainCraftingPlan.Options options) {
        this.level = level;
        this.index = index;
        this.sourceIndex = index;
        this.options = options;
        this.preferences = options.routes();
        // Set.copyOf drops repeats when several choice keys name the same recipe.
        this.selectedIds = Set.copyOf(options.choices().values());
    }

    /**
     * Sets the player passed to remainder predictions and protection checks; it stays null unless
     * set here.
     */
    public ChainCraftingPlanner withPlayer(Player player) {
        this.craftingPlayer = player;
        return this;
    }

    public Plan planned() {
        return this.planned;
    }

    public ChainCraftingCosts.Metrics metrics() {
        return this.metrics;
    }

    public ChainCraftingMaterials.Report materials() {
        return this.materials;
    }

    /**
     * Accepts recipes that pass nativeSupported and fit 3x3 and that are shaped, shapeless or
     * recognised by CraftingCompatibility.dynamic, excluding the exact MapExtendingRecipe class;
     * subclasses of it are not excluded by this comparison.
     */
    public static boolean supported(CraftingRecipe recipe) {
        return nativeSupported(recipe) && recipe.getClass() != MapExtendingRecipe.class && (
                recipe instanceof ShapedRecipe || recipe instanceof ShapelessRecipe ||
                        CraftingCompatibility.dynamic(recipe) != null
        ) && recipe.m_8004_(3, 3);
    }

    public static boolean nativeSupported(CraftingRecipe recipe) {
        // True only for non-null recipes whose m_6671_ is RecipeType.f_44107_ and for which
        // m_8004_(3, 3) holds.
        return recipe != null && recipe.m_6671_() == RecipeType.f_44107_ && recipe.m_8004_(3, 3);
    }

    public Plan plan(List<ItemStack> inventory, ItemStack target, int total) {
        // Treats every cell as a plain PLAYER_SLOT.
        return plan(inventory, target, total, Collections.nCopies(inventory.size(), PLAYER_SLOT));
    }

    public Plan plan(List<ItemStack> inventory, ItemStack target, int total, List<CellRule> rules) {
        // Runs the task with no deadline, so the task works until it finishes; a failure is
        // rethrown rather than returned.
        PlanTask task = task(inventory, target, total, rules);
        while (!task.advance(Long.MAX_VALUE)) {}
        if (task.failure() != null) throw task.failure();
        return task.result();
    }

    public PlanTask task(List<ItemStack> inventory, ItemStack target, int total, List<CellRule> rules) {
        return new PlanTask(inventory, target, total, rules);
    }

    /**
     * Resumable planning run. Each advance call works until the deadline and returns whether the
     * run finished; once it has, exactly one of failure() and result() is set.
     */
    public final class PlanTask {

        private final List<ItemStack> inventory;
        private final ItemStack target;
        private final int total;
        private final List<CellRule> cellRules;
        private final Deque<Frame> frames = new ArrayDeque<>();
        private Stock stock;
        private DemandTask demands;

        private Failure failure;
        private Plan result;
        private boolean initialized;
        private boolean finished;

        private PlanTask(List<ItemStack> inventory, ItemStack target, int total, List<CellRule> rules) {
            this.inventory = inventory;
            this.target = target.m_255036_(1);
            this.total = total;
            this.cellRules = rules;
        }

        public Failure failure() {
            return this.failure;
        }

        public Plan result() {
            return this.result;
        }

        /**
         * Work goes in a fixed order: initialize the Stock and trace, run the DemandTask in
         * explicit mode, drain the frame stack, and when the frames are empty push a new root
         * ProduceFrame while the target count is still below total. Each root frame either fails
         * or raises the count, so several may be pushed in turn.
         */
        public boolean advance(long deadline) {
            while (!this.finished && System.nanoTime() < deadline) {
                try {
                    if (!this.initialized) {
                        this.stock = ChainCraftingPlanner.this.initialize(this.inventory, this.target, this.total, this.cellRules);
                        this.initialized = true;
                        if (ChainCraftingPlanner.this.options.explicit()) {
                            // Only the amount still to be made counts for shared demands: total 10
                            // with 4 already held gives 6, and a negative difference becomes 0,
                            // which DemandTask finishes at once.
                            this.demands = new DemandTask(this.inventory, this.target,
                                    Math.max(0, this.total - ChainCraftingPlanner.this.nodes.get(0).available));
                        }
                    } else if (this.demands != null) {
                        // DemandTask checks the same deadline, so an unfinished one returns false
                        // here and resumes on the next call.
                        if (this.demands.advance(deadline)) {
                            ChainCraftingPlanner.this.sharedDemands = this.demands.result;
                            this.demands = null;
                        } else {
                            return false;
                        }
                    } else if (!this.frames.isEmpty()) {
                        this.frames.peek().advance(this.frames);
                    } else if (this.stock.count(item -> ItemStack.m_150942_(item, this.target)) < this.total) {
                        this.frames.push(new ProduceFrame(this.stock, item -> ItemStack.m_150942_(item, this.target),
                                List.of(this.target), 0, 0));
                    } else {
                        // When the inventory already held enough and nothing was crafted, the
                        // root's recipe and children are still recorded, unless the item is
                        // supplied, so the trace shows the route that would have been used. In
                        // explicit mode only a selected recipe counts.
                        if (ChainCraftingPlanner.this.steps.isEmpty()) {
                            TraceNode root = ChainCraftingPlanner.this.nodes.get(0);
                            List<CraftingRecipe> candidates = ChainCraftingPlanner.this.rawCandidates(
                                    item -> ItemStack.m_150942_(item, this.target), List.of(this.target), root.key);
                            CraftingRecipe selected = ChainCraftingPlanner.this.selected(candidates, root.key);
                            if (selected == null && !ChainCraftingPlanner.this.options.explicit() && !candidates.isEmpty()) {
                                selected = candidates.get(0);
                            }
                            if (selected != null && !ChainCraftingPlanner.this.options.supplied(root.key, root.item)) {
                                root.recipe = selected.m_6423_();
                                ChainCraftingPlanner.this.children(0, selected);
                            }
                        }
                        // The same Plan becomes both this task's result and the planner's planned
                        // value.
                        this.result = ChainCraftingPlanner.this.planned = new Plan(List.copyOf(ChainCraftingPlanner.this.steps), this.stock.copy());
                        this.finished = true;
                    }
                } catch (RuntimeException exception) {
                    // Any other runtime exception becomes an "unsupported" failure for the target.
                    Failure rejected = exception instanceof Failure known ? known :
                            ChainCraftingPlanner.unexpected(exception, this.target);
                    boolean handled = false;
                    // Frames are offered the failure from the top down. The first that accepts it
                    // stays on the stack and resumes, each that declines is popped, and a failure
                    // nobody accepts empties the stack and ends the task.
                    while (!this.frames.isEmpty()) {
                        Frame frame = this.frames.peek();
                        if (frame.reject(rejected)) {
                            handled = true;
                            break;
                        }
                        this.frames.pop();
                    }
                    if (!handled) {
                        this.failure = rejected;
                        this.finished = true;
                    }
                }
            }
            return this.finished;
        }
    }

    /**
     * Resets every per-run field before a new plan, including the checkpoint stack and the budget,
     * and creates node 0 keyed "root", whose available count uses canExtract. The returned Stock
     * is built with the non-shared constructor.
     */
    private Stock initialize(List<ItemStack> inventory, ItemStack target, int total, List<CellRule> rules) {
        this.index = this.sourceIndex.forInputs(inventory, rules);
        this.rules = List.copyOf(rules);
        this.original = inventory.stream().map(ItemStack::m_41777_).toList();
        this.nodes.clear();
        this.nodeIds.clear();
        this.childLinks.clear();
        this.checkpoints.clear();
        this.steps.clear();
        this.path.clear();
        this.budget = 24_000;
        this.currentNode = 0;
        this.planned = null;

        Stock stock = new Stock(inventory, this.rules);
        TraceNode root = new TraceNode();
        root.id = 0;
        root.parent = -1;
        root.slot = -1;
        root.key = "root";
        root.item = target.m_255036_(1);
        root.required = total;
        root.available = stock.count(stack -> ItemStack.m_150942_(stack, target));
        root.tool = CraftingCompatibility.isTool(target);
        this.nodes.add(root);
        this.nodeIds.put(root.key, root.id);
        this.sharedDemands = new HashMap<>();
        return stock;
    }

    /**
     * Full analysis with trace, costs and material report, run without a deadline.
     */
    public ChainCraftingPlan.Analysis analyze(List<ItemStack> inventory, ItemStack target, int total, List<CellRule> rules) {
        AnalysisTask task = analysisTask(inventory, target, total, rules, true, true, true);
        while (!task.advance(Long.MAX_VALUE)) {}
        return task.result();
    }

    public AnalysisTask analysisTask(List<ItemStack> inventory, ItemStack target, int total, List<CellRule> rules,
                                     boolean detail, boolean costs, boolean materialReport) {
        return new AnalysisTask(inventory, target, total, rules, detail, costs, materialReport);
    }

    /**
     * Resumable analysis in phases: 0 starts a strict plan and 1 runs it; 2 sets up a diagnostic
     * probe when the strict plan failed and detail is wanted; 3 picks the planner to measure and
     * its reason; 4 runs the cost measurement; 5 runs the material measurement and builds the
     * result.
     */
    public final class AnalysisTask {

        private final List<ItemStack> inventory;
        private final List<CellRule> cellRules;
        private final ItemStack target;
        private final int total;
        private final int have;
        private final boolean detail;
        private final boolean costs;
        private final boolean materialReport;
        private PlanTask strict;
        private PlanTask diagnosticTask;
        private ChainCraftingPlanner probe;
        private Failure rejected;
        private ChainCraftingPlan.Analysis result;
        private ChainCraftingCosts.Measurement costTask;
        private ChainCraftingMaterials.Measurement materialTask;
        private ChainCraftingPlanner summaryPlanner;
        private String summaryReason;
        private int phase;

        private AnalysisTask(List<ItemStack> inventory, ItemStack target, int total, List<CellRule> rules,
                             boolean detail, boolean costs, boolean materialReport) {
            this.inventory = inventory;
            this.cellRules = rules;
            this.target = target.m_255036_(1);
            this.total = total;
            this.detail = detail;
            this.costs = costs;
            this.materialReport = materialReport;
            // have uses canExtract, matching the root node's available count.
            this.have = ChainCraftingPlanner.count(inventory, rules, item -> ItemStack.m_150942_(item, target));
            // Set on the outer planner, so it also decides whether failures of the strict run
            // carry a trace.
            ChainCraftingPlanner.this.captureTrace = detail;
        }

        public ChainCraftingPlan.Analysis result() {
            return this.result;
        }

        public boolean advance(long deadline) {
            while (this.result == null && System.nanoTime() < deadline) {
                if (this.phase == 0) {
                    this.strict = ChainCraftingPlanner.this.task(this.inventory, this.target, this.total, this.cellRules);
                    this.phase = 1;
                } else if (this.phase == 1) {
                    if (!this.strict.advance(deadline)) return false;
                    this.rejected = this.strict.failure();
                    if (this.rejected == null) {
                        this.phase = 3;
                    } else if (!this.detail) {
                        // Without detail the result lists at most one shortage, built from the
                        // failure's missing stack, with an amount of at least one.
                        List<ChainCraftingPlan.Shortage> missing = this.rejected.missing.m_41619_() ? List.of() : List.of(
                                new ChainCraftingPlan.Shortage(this.rejected.missing, Math.max(1, this.rejected.missing.m_41613_()),
                                        this.rejected.reason, List.of()));
                        this.result = new ChainCraftingPlan.Analysis(
                                this.target, this.total, this.have, 0, false, this.rejected.reason, List.of(), missing);
                    } else {
                        this.phase = 2;
                    }
                } else if (this.phase == 2) {
                    // The probe runs with diagnostic on, so shortages are supplied virtually and
                    // the run goes on to record every gap rather than stopping at the first.
                    this.probe = new ChainCraftingPlanner(
                            ChainCraftingPlanner.this.level, ChainCraftingPlanner.this.index,
                            ChainCraftingPlanner.this.options).withPlayer(ChainCraftingPlanner.this.craftingPlayer);
                    this.probe.diagnostic = true;
                    this.probe.guidedRoutes = new HashMap<>(ChainCraftingPlanner.this.guidedRoutes);
                    // Every recipe the failed run had chosen becomes a guided route, so the probe
                    // follows the same tree instead of searching again.
                    for (ChainCraftingPlan.Node node : this.rejected.trace) {
                        if (node.recipe() != null) {
                            this.probe.guidedRoutes.put(node.key(), node.recipe());
                        }
                    }
                    List<ItemStack> copies = new ArrayList<>(this.inventory);
                    List<CellRule> diagnosticRules = new ArrayList<>(this.cellRules);
                    // Sixty-four extra ItemStack.f_41583_ cells with PLAYER_SLOT rules give
                    // virtual supplies and intermediate outputs more room than the strict run had.
                    for (int i = 0; i < 64; i++) {
                        copies.add(ItemStack.f_41583_);
                        diagnosticRules.add(ChainCraftingPlanner.PLAYER_SLOT);
                    }
                    this.diagnosticTask = this.probe.task(copies, this.target, this.total, diagnosticRules);
                    this.phase = 3;
                } else if (this.phase == 3) {
                    // Starts from the strict planner with reason "ready"; when a probe ran, its
                    // steps and trace are measured instead.
                    ChainCraftingPlanner measured = ChainCraftingPlanner.this;
                    boolean complete = true;
                    String reason = "ready";
                    if (this.diagnosticTask != null) {
                        if (!this.diagnosticTask.advance(deadline)) return false;
                        measured = this.probe;
                        complete = this.diagnosticTask.failure() == null;
                        // A failed probe keeps the partial trace from its failure, and the root is
                        // marked "complex".
                        if (!complete) {
                            this.probe.restoreTrace(this.diagnosticTask.failure().trace);
                            if (!this.probe.nodes.isEmpty()) this.probe.nodes.get(0).reason = "complex";
                        }
                        // For a completed probe the reason is that of the first node, in id order,
                        // with a missing count, or the strict failure's reason when no node is
                        // missing anything.
                        reason = complete ? this.rejected.reason : "complex";
                        if (complete) {
                            for (TraceNode node : this.probe.nodes) {
                                if (node.missing > 0) {
                                    reason = node.reason;
                                    break;
                                }
                            }
                        }
                        // Any node still marked "complex" makes the result incomplete.
                        complete &= this.probe.nodes.stream().noneMatch(node -> node.reason.equals("complex"));
                    }
                    this.summaryPlanner = measured;
                    this.summaryReason = reason;
                    // Costs and materials are measured over the steps of whichever planner was
                    // chosen, with this planner's narrowed index.
                    if (this.costs) this.costTask = new ChainCraftingCosts.Measurement(
                            this.inventory, this.cellRules, this.target, this.total, this.have,
                            measured.steps, complete, ChainCraftingPlanner.this.index,
                            ChainCraftingPlanner.this.level, ChainCraftingPlanner.this.craftingPlayer);
                    if (this.materialReport) this.materialTask = new ChainCraftingMaterials.Measurement(
                            this.inventory, this.cellRules, measured.steps, measured.trace(),
                            ChainCraftingPlanner.this.index, complete);
                    this.phase = 4;
                } else if (this.phase == 4) {
                    if (this.costTask != null) {
                        if (!this.costTask.advance(deadline)) return false;
                        ChainCraftingPlanner.this.metrics = this.costTask.result;
                    }
                    this.phase = 5;
                } else {
                    if (this.materialTask != null) {
                        if (!this.materialTask.advance(deadline)) return false;
                        ChainCraftingPlanner.this.materials = this.materialTask.result;
                    }
                    // With detail, the chosen planner's trace and merged shortages are reported,
                    // ready only when the strict plan succeeded. Without detail this point is
                    // reached only after a successful strict plan, so the result is ready with no
                    // trace.
                    this.result = this.detail ?
                            this.summaryPlanner.analysis(
                                    this.target, this.total, this.have, this.summaryPlanner.steps.size(),
                                    this.rejected == null, this.summaryReason) :
                            new ChainCraftingPlan.Analysis(
                                    this.target, this.total, this.have, this.summaryPlanner.steps.size(),
                                    true, "ready", List.of(), List.of());
                }
            }
            return this.result != null;
        }
    }

    /**
     * Sums the counts of cells for which m_41619_ is false, that match, and whose rule allows
     * extraction; the long sum is capped at Integer.MAX_VALUE, so many full cells cannot overflow.
     */
    static int count(List<ItemStack> inventory, List<CellRule> rules, Predicate<ItemStack> matches) {
        long result = 0;
        for (int i = 0; i < inventory.size(); i++) {
            if (!inventory.get(i).m_41619_() && matches.test(inventory.get(i)) && rules.get(i).canExtract(inventory.get(i))) {
                result += inventory.get(i).m_41613_();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, result);
    }

    // Caps the amount for plain explicit routes by the inputs that nothing in the route replenishes
    int additionalBound(List<ItemStack> inventory, ItemStack target, int maximum, List<CellRule> rules) {
        // Non-explicit routes, and roots whose recipe is missing or not exactly ShapedRecipe or
        // ShapelessRecipe, keep the requested maximum.
        if (!options.explicit()) return maximum;
        CraftingRecipe recipe = index.recipe(options.choices().getOrDefault("root",
                options.choices().get(ChainCraftingPlan.itemChoice(target))), target);
        if (recipe == null || recipe.getClass() != ShapedRecipe.class &&
                recipe.getClass() != ShapelessRecipe.class) {
            return maximum;
        }
        var metadata = index.metadata(recipe);
        // Every chosen recipe must be exactly shaped or shapeless too, with plain Ingredient
        // instances whose items are neither tools nor have a crafting remainder; otherwise the
        // bound gives up and returns maximum.
        for (ResourceLocation id : new HashSet<>(options.choices().values())) {
            CraftingRecipe selected = index.recipe(id);
            if (selected == null || selected.getClass() != ShapedRecipe.class &&
                    selected.getClass() != ShapelessRecipe.class) {
                return maximum;
            }
            for (Ingredient ingredient : index.metadata(selected).ingredients().values()) {
                if (ingredient.getClass() != Ingredient.class) return maximum;
                for (ItemStack item : ingredient.m_43908_()) {
                    if (CraftingCompatibility.isTool(item) || item.hasCraftingRemainingItem()) {
                        return maximum;
                    }
                }
            }
        }
        int batch = index.batchOutput(level, recipe);
        if (batch < 1) return maximum;
        // For a recipe with starting inputs, a consumable inventory item that some ingredient
        // accepts together with the output, but that differs from the output, could stand in for
        // the seed, so no bound is applied.
        if (index.startingInputs(level, recipe) > 0) {
            ItemStack output = recipe.m_8043_(level.m_9598_());
            for (Ingredient ingredient : metadata.ingredients().values()) {
                if (!ingredient.test(output)) continue;
                for (int cell = 0; cell < inventory.size(); cell++) {
                    ItemStack item = inventory.get(cell);
                    if (!item.m_41619_() && ingredient.test(item) && !ItemStack.m_150942_(item, output) &&
                            rules.get(cell).canConsume(item)) {
                        return maximum;
                    }
                }
            }
        }
        // Whole batches allowed by the maximum, then capped, for each ingredient that no unblocked
        // chosen recipe produces, by the stock that can feed it. Example: maximum 64 with 4 per
        // batch gives 16; an unreplenished ingredient needing 2 per batch with 10 in stock caps
        // this at 5, so 20 is returned.
        int batches = maximum / batch;
        for (var entry : metadata.ingredients().entrySet()) {
            Ingredient ingredient = entry.getValue();
            boolean replenished = false;
            for (ResourceLocation id : options.choices().values()) {
                CraftingRecipe producer = index.recipe(id);
                if (producer != null && !options.blocked().contains(id) &&
                        ingredient.test(producer.m_8043_(level.m_9598_()))) {
                    replenished = true;
                    break;
                }
            }
            if (!replenished) {
                batches = Math.min(batches, count(inventory, rules, ingredient::test) /
                        metadata.counts().get(entry.getKey()));
            }
        }
        // At least one batch is returned even when the stock allows none, so the trial still runs
        // and reports its own failure reason.
        return Math.max(batch, batches * batch);
    }

    public BatchTask batchTask(List<ItemStack> inventory, ItemStack target, int batch, int maximum,
                               List<CellRule> rules) {
        return new BatchTask(inventory, target, batch, maximum, rules);
    }

    /**
     * Finds the largest extra amount, in whole batches of at most 64 items in total, that plans
     * successfully: it tries the bounded maximum, then drops one batch at a time while the failure
     * reason is a quantity failure. Example: batch 4 and maximum 16 failing on "materials" tries
     * 12, then 8, then 4.
     */
    public final class BatchTask {

        private final List<ItemStack> inventory;
        private final List<CellRule> rules;
        private final ItemStack target;
        private final int batch;
        private final int have;
        private int amount;
        private ChainCraftingPlanner trial;
        private AnalysisTask task;
        private ChainCraftingPlan.Analysis result;
        private Plan plan;

        private BatchTask(List<ItemStack> inventory, ItemStack target, int batch, int maximum,
                          List<CellRule> rules) {
            this.inventory = inventory;
            this.rules = rules;
            this.target = target.m_255036_(1);
            this.batch = batch;
            this.have = ChainCraftingPlanner.count(
                    inventory, rules, item -> ItemStack.m_150942_(item, target));
            this.amount = maximum;
            // Invalid sizes fail at once with "quantity": batch below 1, maximum below batch or
            // above 64, maximum not a multiple of batch, or have plus maximum beyond int range.
            if (batch < 1 || maximum < batch || maximum > 64 || maximum % batch != 0 ||
                    (long) have + maximum > Integer.MAX_VALUE) {
                this.result = ChainCraftingPlan.Analysis.unavailable(target, maximum, have, "quantity");
                return;
            }
            ResourceLocation root = ChainCraftingPlanner.this.options.choices().getOrDefault("root",
                    ChainCraftingPlanner.this.options.choices().get(ChainCraftingPlan.itemChoice(target)));
            boolean blocked = root != null && ChainCraftingPlanner.this.options.blocked().contains(root);
            // A blocked root recipe, or a root supplied from outside, cannot be crafted, so the
            // result is unavailable with that reason and no trial runs.
            if (blocked || ChainCraftingPlanner.this.options.supplied("root", target)) {
                this.result = ChainCraftingPlan.Analysis.unavailable(
                        target, have + maximum, have, blocked ? "blocked" : "provided");
                return;
            }
            // Reached only after the checks above; in explicit mode the bound can lower the first
            // amount tried.
            this.amount = ChainCraftingPlanner.this.additionalBound(
                    inventory, target, maximum, rules);
        }

        public int amount() {
            return this.amount;
        }

        public ChainCraftingPlan.Analysis result() {
            return this.result;
        }

        public Plan plan() {
            return this.plan;
        }

        /**
         * Each amount gets a fresh trial planner and an analysis without trace, costs or
         * materials, aiming at have plus amount. A ready plan is also stored as this planner's
         * planned value.
         */
        public boolean advance(long deadline) {
            while (this.result == null && System.nanoTime() < deadline) {
                if (this.task == null) {
                    this.trial = new ChainCraftingPlanner(
                            ChainCraftingPlanner.this.level,
                            ChainCraftingPlanner.this.index,
                            ChainCraftingPlanner.this.options).withPlayer(ChainCraftingPlanner.this.craftingPlayer);
                    this.task = this.trial.analysisTask(this.inventory, this.target, this.have + this.amount,
                            this.rules, false, false, false);
                }
                if (!this.task.advance(deadline)) return false;
                ChainCraftingPlan.Analysis analysis = this.task.result();
                if (analysis.ready()) {
                    this.plan = ChainCraftingPlanner.this.planned = this.trial.planned();
                    this.result = analysis;
                } else if (this.amount == this.batch ||
                        !ChainCraftingPlanner.QUANTITY_FAILURES.contains(analysis.reason())) {
                    this.result = analysis;
                } else {
                    this.amount -= this.batch;
                    this.task = null;
                    this.trial = null;
                }
            }
            return this.result != null;
        }
    }

    /**
     * In explicit mode the route tree is cached in the index under target, options and guides,
     * then rescaled to amount. Templates with "seed" nodes, or trees that are not complete, are
     * not cached and are built again at the requested amount instead.
     */
    public ChainCraftingPlan.Analysis blueprint(ItemStack target, int amount, ChainCraftingPlan.Analysis current) {
        if (!options.explicit()) return buildBlueprint(target, amount, current);
        Map<String, ResourceLocation> guides = new HashMap<>();
        for (var node : current.nodes()) if (node.recipe() != null) guides.put(node.key(), node.recipe());
        ChainCraftingPlan.Analysis template = index.blueprint(target, options, guides);
        if (template == null) {
            template = buildBlueprint(target, 1, current);
            if (template.nodes().stream().anyMatch(node -> node.reason().equals("seed"))) {
                return amount == 1 ? template : buildBlueprint(target, amount, current);
            }
            if (!ChainCraftingPlan.completeTree(template)) {
                return buildBlueprint(target, amount, current);
            }
            index.blueprint(target, options, guides, template);
        }
        List<ChainCraftingPlan.Node> scaled = new ArrayList<>();
        long totalBatches = 0;
        // Nodes come parent first, so each parent is already scaled; a child's requirement is the
        // input demand of the parent's recipe at the child's slot for the parent's scaled batch
        // count.
        for (var node : template.nodes()) {
            long required = amount;
            if (node.parent() >= 0) {
                var parent = scaled.get(node.parent());
                required = index.inputDemand(level,
                        index.recipe(parent.recipe(), parent.item()),
                        node.slot(), parent.batches());
            }
            long batches = node.recipe() == null ? 0 : index.batches(level,
                    index.recipe(node.recipe(), node.item()), required);
            // Values beyond int range are capped and the node is marked "complex".
            String reason = required <= Integer.MAX_VALUE && batches <= Integer.MAX_VALUE ?
                    node.reason() : "complex";
            scaled.add(new ChainCraftingPlan.Node(node.id(), node.parent(), node.slot(), node.parentRecipe(),
                    node.key(), node.item(), (int) Math.min(Integer.MAX_VALUE, required), 0, 0, 0,
                    (int) Math.min(Integer.MAX_VALUE, batches), node.recipe(), reason, node.tool()));
            totalBatches += batches;
        }
        return new ChainCraftingPlan.Analysis(target, amount, 0,
                (int) Math.min(Integer.MAX_VALUE, totalBatches), false, template.reason(), scaled, List.of());
    }

    /**
     * Builds a route tree without an inventory: the fresh planner gets empty original and rules,
     * so children draw their items from ingredient alternatives and report nothing available, and
     * the recipes in current guide each node's choice.
     */
    private ChainCraftingPlan.Analysis buildBlueprint(ItemStack target, int amount, ChainCraftingPlan.Analysis current) {
        var planner = new ChainCraftingPlanner(level, index, options).withPlayer(craftingPlayer);
        planner.original = List.of();
        planner.rules = List.of();
        for (var node : current.nodes()) if (node.recipe() != null) planner.guidedRoutes.put(node.key(), node.recipe());
        TraceNode root = new TraceNode();
        root.id = 0; root.parent = -1; root.slot = -1; root.key = "root"; root.item = target.m_255036_(1);
        root.required = amount; root.tool = CraftingCompatibility.isTool(target);
        planner.nodes.add(root); planner.nodeIds.put(root.key, 0);
        planner.expand(root, item -> ItemStack.m_150942_(item, target), List.of(target), 0);
        int batches = (int) Math.min(Integer.MAX_VALUE, planner.nodes.stream().mapToLong(node -> node.batches).sum());
        var tree = planner.analysis(target, amount, 0, batches, false, "tree");
        // A complete tree that the index rejects is reported with root reason "incomplete".
        if (ChainCraftingPlan.completeTree(tree) && !index.validTree(level, tree)) {
            planner.nodes.get(0).reason = "incomplete";
            tree = planner.analysis(target, amount, 0, batches, false, "incomplete");
        }
        return tree;
    }

    private static boolean basicMaterial(ItemStack item) {
        return CraftingCompatibility.basicMaterial(item);
    }

    /**
     * Aggregated demand for one item made by one recipe, merged across all tree nodes with that
     * pair. inputs maps child group keys to counts per batch, incoming counts parent groups not
     * yet processed, and linked makes link run once per group.
     */
    private static final class Demand {

        final ItemStack item;
        final ResourceLocation recipe;
        final boolean reusable;
        final Map<String, Integer> inputs = new LinkedHashMap<>();
        long required;
        int incoming;
        boolean linked;

        Demand(ChainCraftingPlan.Node node) {
            this.item = node.item();
            this.recipe = node.recipe();
            this.reusable = node.tool();
        }
    }

    private static String demandKey(ChainCraftingPlan.Node node) {
        // Item key plus recipe id; nodes without a recipe share one key per item.
        return ChainCraftingPlan.itemKey(node.item()) + "|" + node.recipe();
    }

    /**
     * Signals that shared demands cannot be worked out; DemandTask catches it and finishes with an
     * empty result.
     */
    private static final class DemandUnavailable extends RuntimeException {}

    // Works out, for explicit routes, how many of each shared intermediate to craft in one go
    private final class DemandTask {

        final List<ItemStack> inventory;
        final ItemStack target;
        final int amount;
        final Map<String, Demand> groups = new LinkedHashMap<>();
        final Map<Integer, List<ChainCraftingPlan.Node>> descendants = new HashMap<>();
        final Set<Item> returned = new HashSet<>();
        final Deque<String> ready = new ArrayDeque<>();

        Map<ResourceLocation, Integer> result = new HashMap<>();
        ChainCraftingPlan.Analysis tree;
        int[] stockLeft;
        String rootKey;
        int phase;
        int cursor;
        int visited;
        boolean finished;

        DemandTask(List<ItemStack> inventory, ItemStack target, int amount) {
            this.inventory = inventory;
            this.target = target;
            this.amount = amount;
        }

        /**
         * Phase 0 builds the blueprint and gives up on incomplete trees, bound dynamic recipes, or
         * seed nodes at the root or under a recipe without starting inputs; phase 1 groups nodes;
         * phase 2 links groups; phase 3 processes groups in dependency order. If a cycle leaves
         * some group unvisited, the result is cleared.
         */
        boolean advance(long deadline) {
            while (!this.finished && System.nanoTime() < deadline) {
                try {
                    if (this.phase == 0) {
                        if (this.amount == 0) this.finished = true;
                        else {
                            this.tree = ChainCraftingPlanner.this.blueprint(
                                    this.target, this.amount, ChainCraftingPlan.Analysis.unavailable(
                                            this.target, this.amount, 0, "tree"));
                            if (!ChainCraftingPlan.completeTree(this.tree)) this.finished = true;
                            else if (this.tree.nodes().stream().anyMatch(node ->
                                    node.recipe() != null && DynamicCraftingRecipes.bound(
                                            ChainCraftingPlanner.this.index.recipe(node.recipe(), node.item())))) {
                                this.finished = true;
                            } else if (this.tree.nodes().stream().anyMatch(node -> node.reason().equals("seed") && (
                                    node.parent() < 0 || ChainCraftingPlanner.this.index.startingInputs(
                                            ChainCraftingPlanner.this.level, ChainCraftingPlanner.this.index.recipe(
                                                    this.tree.nodes().get(node.parent()).recipe(),
                                                    this.tree.nodes().get(node.parent()).item())) == 0))) {
                                this.finished = true;
                            } else this.phase = 1;
                        }
                    } else if (this.phase == 1) {
                        if (this.cursor < this.tree.nodes().size()) {
                            ChainCraftingPlan.Node node = this.tree.nodes().get(this.cursor++);
                            // Nodes with the same item and recipe merge into one group, and
                            // descendants indexes each node by its parent id.
                            this.groups.computeIfAbsent(ChainCraftingPlanner.demandKey(node), ignored -> new Demand(node));
                            this.descendants.computeIfAbsent(node.parent(), ignored -> new ArrayList<>()).add(node);
                        } else {
                            this.cursor = 0;
                            this.phase = 2;
                        }
                    } else if (this.phase == 2) {
                        if (this.cursor < this.tree.nodes().size()) link(this.tree.nodes().get(this.cursor++));
                        else {
                            this.rootKey = ChainCraftingPlanner.demandKey(this.tree.nodes().get(0));
                            // The root group needs the requested amount; groups that no other
                            // group lists as an input start ready, the root among them.
                            this.groups.get(this.rootKey).required = this.amount;
                            this.groups.forEach((key, group) -> {
                                if (group.incoming == 0) this.ready.add(key);
                            });
                            // Per-cell counts still free for stock use; groups draw on them in
                            // processing order.
                            this.stockLeft = this.inventory.stream().mapToInt(ItemStack::m_41613_).toArray();
                            this.phase = 3;
                        }
                    } else if (!this.ready.isEmpty()) process();
                    else {
                        if (this.visited != this.groups.size()) this.result.clear();
                        this.finished = true;
                    }
                } catch (DemandUnavailable unsupportedDemand) {
                    this.result.clear();
                    this.finished = true;
                }
            }
            return this.finished;
        }

        /**
         * Links a group once. It builds a sample grid from the first consumable inventory stack
         * each ingredient accepts, or else its first listed alternative, and predicts remainders
         * to learn which items come back and whether slots sharing a signature agree on being
         * reusable. Prediction errors and disagreements make demands unavailable.
         */
        void link(ChainCraftingPlan.Node node) {
            Demand group = this.groups.get(ChainCraftingPlanner.demandKey(node));
            if (group.linked || node.recipe() == null) return;
            group.linked = true;
            CraftingRecipe recipe = ChainCraftingPlanner.this.index.recipe(node.recipe(), node.item());
            if (recipe == null) throw new DemandUnavailable();
            var metadata = ChainCraftingPlanner.this.index.metadata(recipe);
            List<ItemStack> sample = new ArrayList<>();
            for (Ingredient ingredient : metadata.grid()) {
                ItemStack item = ItemStack.f_41583_;
                if (!ingredient.m_43947_()) {
                    for (int i = 0; i < this.inventory.size(); i++) {
                        if (!this.inventory.get(i).m_41619_() && ingredient.test(this.inventory.get(i)) &&
                                ChainCraftingPlanner.this.rules.get(i).canConsume(this.inventory.get(i))) {
                            item = this.inventory.get(i).m_255036_(1);
                            break;
                        }
                    }
                    if (item.m_41619_() && ingredient.m_43908_().length > 0) {
                        item = ingredient.m_43908_()[0].m_255036_(1);
                    }
                }
                sample.add(item);
            }
            try {
                List<CraftingToolAdapter.Prediction> predictions = CraftingCompatibility.predict(
                        ChainCraftingPlanner.this.level, ChainCraftingPlanner.this.craftingPlayer,
                        recipe, ChainCraftingPlanner.grid(sample));
                Map<String, Boolean> roles = new HashMap<>();
                for (int slot = 0; slot < predictions.size(); slot++) {
                    var prediction = predictions.get(slot);
                    if (!prediction.remainder().m_41619_()) this.returned.add(prediction.remainder().m_41720_());
                    String signature = metadata.signatures().get(slot);
                    if (!signature.isEmpty()) {
                        Boolean previous = roles.putIfAbsent(signature, prediction.use().reusable());
                        if (previous != null && previous != prediction.use().reusable()) {
                            throw new DemandUnavailable();
                        }
                    }
                }
            } catch (RuntimeException unsupportedRemainder) {
                throw new DemandUnavailable();
            }
            // Each child's group gets the per-batch count of its slot's signature; counts add up
            // when different children map to the same group.
            for (ChainCraftingPlan.Node child : this.descendants.getOrDefault(node.id(), List.of())) {
                String key = ChainCraftingPlanner.demandKey(child);
                int count = metadata.counts().get(metadata.signatures().get(child.slot()));
                group.inputs.merge(key, count, Integer::sum);
            }
            // Each distinct input key gains one incoming edge from this group.
            group.inputs.keySet().forEach(key -> this.groups.get(key).incoming++);
        }

        /**
         * Handles one ready group in dependency order. Non-root consumable groups first take what
         * the inventory still holds and craft the rest in batches; the batches then set each input
         * group's need, and an input group becomes ready once all its parents are done.
         */
        void process() {
            String key = this.ready.removeFirst();
            Demand group = this.groups.get(key);
            this.visited++;
            long make = group.required;
            // The root and reusable items do not draw from stock here; the root's held count
            // enters through existing below.
            if (!key.equals(this.rootKey) && !group.reusable) {
                for (int i = 0; i < this.inventory.size() && make > 0; i++) {
                    ItemStack item = this.inventory.get(i);
                    if (this.stockLeft[i] != 0 && ItemStack.m_150942_(item, group.item) &&
                            ChainCraftingPlanner.this.rules.get(i)
                                    .canConsume(this.stockLeft[i] == item.m_41613_() ? item :
                                            item.m_255036_(this.stockLeft[i]))) {
                        int moved = (int) Math.min(make, this.stockLeft[i]);
                        this.stockLeft[i] -= moved;
                        make -= moved;
                    }
                }
            }
            long batches = 0;
            if (group.recipe != null && !group.reusable) {
                CraftingRecipe recipe = ChainCraftingPlanner.this.index.recipe(group.recipe, group.item);
                int output = ChainCraftingPlanner.this.index.batchOutput(ChainCraftingPlanner.this.level, recipe);
                int starting = ChainCraftingPlanner.this.index.startingInputs(ChainCraftingPlanner.this.level, recipe);
                if (output < 1 || make > Integer.MAX_VALUE) throw new DemandUnavailable();
                long existing = key.equals(this.rootKey) ?
                        count(this.inventory, ChainCraftingPlanner.this.rules, item -> ItemStack.m_150942_(item, group.item)) :
                        group.required - make;
                // Starting inputs already present lower the crafted amount. Example: make 10,
                // output 4, starting 1 and nothing held give seed 1 and batches (10 - 1 + 3) / 4 =
                // 3.
                long seedContribution = Math.max(0, starting - existing);
                batches = Math.max(0, (make - seedContribution + output - 1) / output);
                // A shared demand is recorded only for non-root groups that still need crafting,
                // either because the recipe needs starting inputs or because more than one batch
                // is needed, and only for items whose m_41741_ exceeds 1, that have no crafting
                // remainder and that no linked recipe returns.
                if (!key.equals(this.rootKey) && make > 0 && (starting > 0 || make > output) &&
                        group.item.m_41741_() > 1 && !group.item.hasCraftingRemainingItem() &&
                        !this.returned.contains(group.item.m_41720_())) {
                    this.result.put(group.recipe, (int) make);
                }
            }
            // A feedback input, the group's own item consumed by a recipe with starting inputs, is
            // charged once rather than per batch; other inputs get batches times their count, so 3
            // batches of a 2-count input add 6.
            for (var entry : group.inputs.entrySet()) {
                Demand child = this.groups.get(entry.getKey());
                CraftingRecipe recipe = ChainCraftingPlanner.this.index.recipe(group.recipe, group.item);
                boolean feedback = recipe != null && ChainCraftingPlanner.this.index.startingInputs(
                        ChainCraftingPlanner.this.level, recipe) > 0 && ItemStack.m_150942_(group.item, child.item);
                child.required += feedback && batches > 0 ? entry.getValue() : batches * entry.getValue();
                // Totals past int range make demands unavailable.
                if (child.required > Integer.MAX_VALUE) throw new DemandUnavailable();
                if (--child.incoming == 0) this.ready.add(entry.getKey());
            }
        }
    }

    /**
     * Recursive tree building for blueprints, without stock. Checks run in order: budget and depth
     * 32, outside supply, missing alternatives, then recipe choice, blocking and explicit-route
     * rules; a node that stops early gets a reason instead of a recipe.
     */
    private void expand(TraceNode node, Predicate<ItemStack> matches, List<ItemStack> alternatives, int depth) {
        if (--budget < 0 || depth > 32) {
            node.reason = "complex";
            return;
        }
        if (options.supplied(node.key, node.item)) {
            node.reason = "provided";
            return;
        }
        if (alternatives.isEmpty() || node.item.m_41619_()) {
            node.reason = "unsupported";
            return;
        }
        List<CraftingRecipe> raw = rawCandidates(matches, alternatives, node.key);
        List<CraftingRecipe> allowed = raw.stream().filter(recipe -> !options.blocked().contains(recipe.m_6423_())).toList();
        CraftingRecipe recipe = selected(allowed, node.key);
        // A fixed choice wins over selection even when it is blocked; a blocked fixed recipe is
        // still expanded but marked "blocked".
        ResourceLocation fixed = fixed(raw, node.key);
        if (fixed != null) {
            recipe = raw.stream().filter(value -> value.m_6423_().equals(fixed)).findFirst().orElse(null);
            if (recipe == null) {
                node.reason = "route_missing";
                return;
            }
            if (options.blocked().contains(fixed)) {
                node.reason = "blocked";
            }
        }
        if (recipe == null && !raw.isEmpty() && allowed.isEmpty()) {
            node.reason = "blocked";
            return;
        }
        // In explicit mode only fixed routes are expanded; any other node becomes a leaf labelled
        // seed, tool or external.
        if (options.explicit() && fixed == null) {
            node.reason = node.original ? "seed" : node.tool ? "tool" : "external";
            return;
        }
        // Below the root, tools and basic materials without a selected recipe stay leaves.
        if (recipe == null && depth > 0 && (node.tool || basicMaterial(node.item))) {
            node.reason = node.original ? "seed" : node.tool ? "tool" : "external";
            return;
        }
        // Default pick among allowed recipes not on the path: smallest output count, then lowest
        // id string.
        if (recipe == null) {
            recipe = allowed.stream().filter(value -> !path.contains(routeKey(value)))
                    .min(Comparator.comparingInt((CraftingRecipe value) -> value.m_8043_(level.m_9598_()).m_41613_())
                            .thenComparing(value -> value.m_6423_().toString()))
                    .orElse(null);
        }
        if (recipe == null) {
            node.reason = allowed.isEmpty() ? "external" : "seed";
            return;
        }
        node.recipe = recipe.m_6423_();
        // A recipe already on the path would recurse into itself, so the node keeps no recipe and
        // becomes "seed" unless it already has a reason.
        if (!path.add(routeKey(recipe))) {
            node.recipe = null;
            if (node.reason.isEmpty()) node.reason = "seed";
            return;
        }
        try {
            ItemStack output = recipe.m_8043_(level.m_9598_());
            // Outputs whose count is below one or above their m_41741_ value are unsupported.
            if (output.m_41619_() || output.m_41613_() < 1 || output.m_41613_() > output.m_41741_()) {
                node.reason = "unsupported";
                return;
            }
            node.item = output.m_255036_(1);
            // Batch count for the node's requirement comes from the index, capped at int range.
            node.batches = (int) Math.min(Integer.MAX_VALUE, index.batches(level, recipe, node.required));
            Map<Integer, Integer> links;
            try {
                // Creating children can fail at the node limit; the node is then marked "complex"
                // instead of aborting the tree.
                links = children(node.id, recipe);
            } catch (Failure limit) {
                node.reason = "complex";
                return;
            }
            var metadata = index.metadata(recipe);
            // Distinct children in first-slot order; each gets the recipe's input demand for its
            // slot at this node's batch count and is expanded one level deeper.
            for (int childId : new LinkedHashSet<>(links.values())) {
                TraceNode child = nodes.get(childId);
                long required = index.inputDemand(level, recipe, child.slot, node.batches);
                child.required = (int) Math.min(Integer.MAX_VALUE, required);
                if (required > Integer.MAX_VALUE) {
                    child.reason = "complex";
                    continue;
                }
                Ingredient ingredient = metadata.grid().get(child.slot);
                expand(child, ingredient::test, Arrays.asList(ingredient.m_43908_()), depth + 1);
            }
        } finally {
            // The route key is released on every exit, so sibling branches may use the same recipe
            // again.
            path.remove(routeKey(recipe));
        }
    }

    /**
     * Turns the trace into an Analysis, merging nodes with the same reason and a matching item
     * into one shortage whose amount sums their missing counts and lists their ids.
     */
    private ChainCraftingPlan.Analysis analysis(ItemStack target, int total, int have, int batches, boolean ready, String reason) {
        List<ChainCraftingPlan.Shortage> shortages = new ArrayList<>();
        for (TraceNode node : nodes) {
            if (node.missing <= 0) continue;
            int existing = -1;
            for (int i = 0; i < shortages.size(); i++) {
                ChainCraftingPlan.Shortage shortage = shortages.get(i);
                if (shortage.reason().equals(node.reason) && ItemStack.m_150942_(shortage.item(), node.item)) {
                    existing = i;
                    break;
                }
            }
            if (existing < 0) {
                shortages.add(new ChainCraftingPlan.Shortage(node.item, node.missing, node.reason, List.of(node.id)));
            } else {
                var previous = shortages.get(existing);
                var ids = new ArrayList<>(previous.nodes());
                ids.add(node.id);
                shortages.set(existing, new ChainCraftingPlan.Shortage(
                        previous.item(), previous.amount() + node.missing, previous.reason(), ids));
            }
        }
        return new ChainCraftingPlan.Analysis(target, total, have, batches, ready, reason, trace(), shortages);
    }

    private List<ChainCraftingPlan.Node> trace() {
        return nodes.stream().map(TraceNode::value).toList();
    }

    /**
     * Rebuilds nodes and nodeIds from immutable values; an empty list leaves the current trace
     * untouched. The original flag is not part of the values, so it stays false.
     */
    private void restoreTrace(List<ChainCraftingPlan.Node> values) {
        if (values.isEmpty()) return;
        nodes.clear();
        nodeIds.clear();
        for (var value : values) {
            var node = new TraceNode();
            node.id = value.id();
            node.parent = value.parent();
            node.slot = value.slot();
            node.key = value.key();
            node.item = value.item().m_41777_();
            node.required = value.required();
            node.available = value.available();
            node.produced = value.produced();
            node.missing = value.missing();
            node.batches = value.batches();
            node.recipe = value.recipe();
            node.reason = value.reason();
            node.tool = value.tool();
            node.parentRecipe = value.parentRecipe();
            nodes.add(node);
            nodeIds.put(node.key, node.id);
        }
    }

    /**
     * With a recipe chosen for this node key, or else for the item of the node already under that
     * key, only that recipe's layouts for each alternative are returned, kept when their output
     * matches, in order and without repeats. Otherwise the index supplies candidates, limited to
     * chosen ids in explicit mode.
     */
    private List<CraftingRecipe> rawCandidates(Predicate<ItemStack> matches, List<ItemStack> alternatives, String key) {
        ResourceLocation exact = options.choices().get(key);
        Integer node = nodeIds.get(key);
        if (exact == null && node != null) exact = options.choices().get(ChainCraftingPlan.itemChoice(nodes.get(node).item));
        if (exact != null) {
            LinkedHashSet<CraftingRecipe> result = new LinkedHashSet<>();
            for (ItemStack target : alternatives) {
                for (CraftingRecipe recipe : index.layouts(exact, target)) {
                    if (matches.test(recipe.m_8043_(level.m_9598_()))) result.add(recipe);
                }
            }
            return List.copyOf(result);
        }
        return index.candidates(level, matches, alternatives, options.explicit() ? selectedIds : null);
    }

    /**
     * Priority is the fixed choice, then a guided route, then, outside explicit mode, the first
     * preference found among the candidates. A chosen id absent from the candidates yields null
     * rather than a fallback.
     */
    private CraftingRecipe selected(List<CraftingRecipe> candidates, String key) {
        ResourceLocation exact = fixed(candidates, key);
        if (exact == null) exact = guidedRoutes.get(key);
        ResourceLocation selectedId = exact;
        if (selectedId != null) {
            return candidates.stream().filter(recipe -> recipe.m_6423_().equals(selectedId)).findFirst().orElse(null);
        }
        if (options.explicit()) return null;
        for (ResourceLocation preferred : preferences) {
            CraftingRecipe selected = candidates.stream()
                    .filter(recipe -> recipe.m_6423_().equals(preferred))
                    .findFirst()
                    .orElse(null);
            if (selected != null) return selected;
        }
        return null;
    }

    /**
     * Looks up a choice by node key, then by the item of the node under that key, then by each
     * candidate's output item; the last counts only when the choice names that same candidate.
     */
    private ResourceLocation fixed(List<CraftingRecipe> candidates, String key) {
        ResourceLocation recipe = options.choices().get(key);
        if (recipe != null) return recipe;
        Integer id = nodeIds.get(key);
        if (id != null) {
            recipe = options.choices().get(ChainCraftingPlan.itemChoice(nodes.get(id).item));
            if (recipe != null) return recipe;
        }
        for (CraftingRecipe candidate : candidates) {
            recipe = options.choices().get(ChainCraftingPlan.itemChoice(candidate.m_8043_(level.m_9598_())));
            if (candidate.m_6423_().equals(recipe)) return recipe;
        }
        return null;
    }

    /**
     * A unit of the planning stack: advance does some work and may push or pop frames, and reject
     * returns true when the frame absorbed a failure and should resume.
     */
    private abstract class Frame {

        abstract void advance(Deque<Frame> frames);

        boolean reject(Failure failure) {
            return false;
        }
    }

    /**
     * Open checkpoints, innermost first; touch() snapshots nodes into each of them.
     */
    private final Deque<Checkpoint> checkpoints = new ArrayDeque<>();

    /**
     * Field initializers record the node count, step count and a copy of shared demands before the
     * constructor body opens the stock journal and pushes this checkpoint. Both commit and
     * rollback pop the innermost checkpoint, so checkpoints must close in reverse order of
     * opening.
     */
    private final class Checkpoint {

        final Stock stock;
        final int size = nodes.size();
        final int start = steps.size();
        final Map<Integer, TraceNode> changed = new HashMap<>();
        final Map<ResourceLocation, Integer> demands = new HashMap<>(sharedDemands);

        Checkpoint(Stock stock) {
            this.stock = stock;
            stock.begin();
            checkpoints.push(this);
        }

        void commit() {
            stock.commit();
            checkpoints.pop();
        }

        void rollback() {
            stock.rollback();
            sharedDemands = demands;
            // Nodes added after the checkpoint are removed and earlier nodes restored from their
            // snapshots; the whole child link cache is cleared because it may name removed ids.
            steps.subList(start, steps.size()).clear();
            while (nodes.size() > size) nodeIds.remove(nodes.remove(nodes.size() - 1).key);
            changed.forEach((id, node) -> nodes.set(id, node));
            childLinks.clear();
            checkpoints.pop();
        }
    }

    /**
     * Call before changing a node: every open checkpoint that already existed when the node was
     * created and has not saved it yet stores a copy, so a rollback restores the node as it was
     * when that checkpoint opened.
     */
    private void touch(TraceNode node) {
        for (Checkpoint checkpoint : checkpoints) {
            if (node.id < checkpoint.size && !checkpoint.changed.containsKey(node.id)) {
                checkpoint.changed.put(node.id, node.copy());
            }
        }
    }

    /**
     * Produces more of one node's item. Phase 0 builds the candidate list, 1 picks the next
     * untried candidate, 2 records the count and pushes a CraftFrame, 3 checks progress and
     * repeats the craft until the required count is reached, and 4 supplies the item virtually
     * after an explanatory route failed.
     */
    private final class ProduceFrame extends Frame {

        final Stock stock;
        final Predicate<ItemStack> matches;
        final List<ItemStack> alternatives;
        final int depth;
        final int nodeId;
        /**
         * Shortage size reported in failures; frames pushed by CraftFrame pass the per-batch count
         * still missing.
         */
        final int needed;
        List<CraftingRecipe> candidates;
        CraftingRecipe recipe;
        Checkpoint checkpoint;
        Failure best;
        int phase;
        int cursor;
        /**
         * before is the count when the recipe was chosen, prior the count before the latest craft,
         * and required the count at which this frame is done.
         */
        int before;
        int prior;
        int overallBudget;
        int routeBudget;
        long required;
        boolean findRealRoute;
        boolean triedRecipe;
        boolean explanatory;
        boolean exhausted;

        ProduceFrame(Stock stock, Predicate<ItemStack> matches, List<ItemStack> alternatives, int depth, int nodeId) {
            this(stock, matches, alternatives, depth, nodeId, 1);
        }

        ProduceFrame(Stock stock, Predicate<ItemStack> matches, List<ItemStack> alternatives, int depth, int nodeId, int needed) {
            this.stock = stock;
            this.matches = matches;
            this.alternatives = alternatives;
            this.depth = depth;
            this.nodeId = nodeId;
            this.needed = needed;
        }

        @Override
        void advance(Deque<Frame> frames) {
            currentNode = nodeId;
            if (phase == 0) {
                // fail throws, so the rest of phase 0 runs only within budget, below MAX_STEPS and
                // at depth 32 or less.
                if (--budget < 0 || steps.size() >= MAX_STEPS || depth > 32) fail("complex", alternatives.get(0));
                TraceNode node = nodes.get(nodeId);
                if (options.supplied(node.key, node.item)) {
                    shortage(frames, "provided");
                    return;
                }
                List<CraftingRecipe> raw = rawCandidates(matches, alternatives, node.key);
                ResourceLocation fixed = fixed(raw, node.key);
                // In explicit mode an item without a chosen route is not crafted; it becomes a
                // seed, tool or materials shortage.
                if (options.explicit() && fixed == null) {
                    shortage(frames, node.original ? "seed" : node.tool ? "tool" : "materials");
                    return;
                }
                if (fixed != null && options.blocked().contains(fixed)) {
                    shortage(frames, "blocked");
                    return;
                }
                // Blocked recipes are dropped, and if that removes all of them the node is a
                // "blocked" shortage.
                candidates = new ArrayList<>(raw.stream()
                        .filter(value -> !options.blocked().contains(value.m_6423_()))
                        .toList());
                if (candidates.isEmpty() && !raw.isEmpty()) {
                    shortage(frames, "blocked");
                    return;
                }
                CraftingRecipe chosen = selected(candidates, node.key);
                if (fixed != null && chosen == null) {
                    shortage(frames, "route_missing");
                    return;
                }
                // Tools below the root are crafted only when a recipe is chosen for them.
                if (node.tool && depth > 0 && chosen == null) {
                    shortage(frames, node.original ? "seed" : "tool");
                    return;
                }
                // For a chosen bound dynamic recipe, every candidate with the same id stays in the
                // list, each a separate variant on the path.
                if (chosen != null && DynamicCraftingRecipes.bound(chosen)) {
                    ResourceLocation id = chosen.m_6423_();
                    candidates.removeIf(value -> !value.m_6423_().equals(id));
                }
                // Without a definite choice, several candidates are ordered by how many ingredient
                // items the stock lacks, then by output count, then by id; the available map
                // caches stock per ingredient key across candidates. Example: a recipe needing 3
                // of an ingredient held once scores 2 and goes after one whose ingredients are all
                // held.
                if ((chosen == null || DynamicCraftingRecipes.bound(chosen)) && candidates.size() > 1) {
                    Map<String, Integer> available = new HashMap<>();
                    Map<CraftingRecipe, Integer> scores = new HashMap<>();
                    for (CraftingRecipe value : candidates) scores.put(value, deficit(stock, value, available));
                    candidates.sort(Comparator.comparingInt((CraftingRecipe value) -> scores.get(value))
                            .thenComparingInt(value -> value.m_8043_(level.m_9598_()).m_41613_())
                            .thenComparing(value -> value.m_6423_().toString()));
                }
                if (chosen != null && !DynamicCraftingRecipes.bound(chosen)) candidates = List.of(chosen);
                // In diagnostic mode with several unchosen candidates, the frame first looks for a
                // route that works without virtual supplies, with diagnostic off and at most 512
                // budget; phase 1 or 3 later charges only what was spent. Example: overall 5000
                // with 100 of the 512 left restores 4588.
                findRealRoute = diagnostic && chosen == null && candidates.size() > 1;
                overallBudget = budget;
                routeBudget = Math.min(budget, 512);
                if (findRealRoute) {
                    diagnostic = false;
                    budget = routeBudget;
                }
                phase = 1;
            } else if (phase == 1) {
                recipe = null;
                // An exhausted budget skips the remaining candidates; otherwise the next candidate
                // not already on the path is claimed on it.
                if (!exhausted) while (cursor < candidates.size()) {
                    CraftingRecipe candidate = candidates.get(cursor++);
                    if (path.add(routeKey(candidate))) {
                        recipe = candidate;
                        break;
                    }
                }
                if (recipe == null) {
                    // No working real route was found: restore diagnostic mode and budget, then
                    // retry once, explanatorily, with the recipe the best failure's trace recorded
                    // for this node, or else the first candidate off the path. That recipe becomes
                    // a guided route and the node is marked "route_required".
                    if (findRealRoute) {
                        diagnostic = true;
                        budget = overallBudget - (routeBudget - budget);
                        if (budget < 0) fail("complex", nodes.get(nodeId).item);
                        ResourceLocation suggested = best == null ? null : best.trace.stream()
                                .filter(value -> value.id() == nodeId)
                                .map(ChainCraftingPlan.Node::recipe)
                                .filter(Objects::nonNull)
                                .findFirst()
                                .orElse(null);
                        recipe = candidates.stream()
                                .filter(value -> !path.contains(routeKey(value)) &&
                                        (suggested == null || value.m_6423_().equals(suggested)))
                                .findFirst()
                                .orElse(null);
                        if (recipe == null) {
                            shortage(frames, "cycle");
                            return;
                        }
                        guidedRoutes.put(nodes.get(nodeId).key, recipe.m_6423_());
                        touch(nodes.get(nodeId));
                        nodes.get(nodeId).reason = "route_required";
                        path.add(routeKey(recipe));
                        checkpoint = new Checkpoint(stock);
                        before = nodeId == 0 ? stock.count(matches) : stock.materialCount(matches);
                        explanatory = true;
                        phase = 2;
                        return;
                    }
                    // A frame that claimed no candidate because all were on the path reports
                    // "seed"; with no candidates or no recorded failure it reports "materials";
                    // otherwise it reports the best failure's reason.
                    String reason = !triedRecipe && !candidates.isEmpty() ? "seed" :
                            best == null ? "materials" : best.reason;
                    if (diagnostic) shortage(frames, reason);
                    else {
                        if (best != null) throw best;
                        fail(reason, nodes.get(nodeId).item.m_255036_(needed));
                    }
                    return;
                }
                triedRecipe = true;
                // A checkpoint is opened only where a later candidate or a diagnostic fallback may
                // need the rollback; a strict frame with a single candidate has none, so its
                // failures pass upward.
                if (diagnostic || findRealRoute || candidates.size() > 1) checkpoint = new Checkpoint(stock);
                // The root counts cells that allow extraction, every other node only cells that
                // allow consumption.
                before = nodeId == 0 ? stock.count(matches) : stock.materialCount(matches);
                // A shared demand makes this frame craft that many items at once, otherwise one.
                // Example: 2 held and a demand of 8 set required to 10.
                int make = sharedDemands.getOrDefault(recipe.m_6423_(), 1);
                sharedDemands.remove(recipe.m_6423_());
                required = (long) before + make;
                phase = 2;
            } else if (phase == 2) {
                prior = nodeId == 0 ? stock.count(matches) : stock.materialCount(matches);
                phase = 3;
                frames.push(new CraftFrame(stock, recipe, depth, nodeId));
            } else if (phase == 3) {
                int available = nodeId == 0 ? stock.count(matches) : stock.materialCount(matches);
                // A craft that did not raise the count would repeat without end, so it fails as
                // "cycle".
                if (available <= prior) fail("cycle", nodes.get(nodeId).item);
                // Crafts repeat through phase 2 until the required count is met; an explanatory
                // run stops after one craft.
                if (!explanatory && available < required) {
                    phase = 2;
                    return;
                }
                if (available <= before) fail("cycle", nodes.get(nodeId).item);
                if (checkpoint != null) {
                    checkpoint.commit();
                    checkpoint = null;
                }
                path.remove(routeKey(recipe));
                // The explained fallback has already charged the overall budget in phase 1.
                if (findRealRoute && !explanatory) {
                    diagnostic = true;
                    budget = overallBudget - (routeBudget - budget);
                }
                frames.pop();
            } else if (phase == 4) {
                // The explanatory fallback failed, so the item is supplied virtually with the best
                // failure's reason and the frame ends.
                supply(stock, nodeId, best.reason);
                frames.pop();
            }
        }

        /**
         * Outside diagnostic mode fail throws here; in diagnostic mode one item is supplied
         * virtually and the frame ends.
         */
        private void shortage(Deque<Frame> frames, String reason) {
            if (!diagnostic) fail(reason, nodes.get(nodeId).item.m_255036_(needed));
            supply(stock, nodeId, reason);
            frames.pop();
        }

        /**
         * Without a checkpoint the frame releases its route and declines, so it is popped.
         * Otherwise it keeps the most relevant failure, rolls back and releases the route; an
         * explanatory retry then supplies the item in phase 4, and a normal frame returns to phase
         * 1. A spent budget declines, except that with findRealRoute set phase 1 goes straight to
         * the fallback.
         */
        @Override
        boolean reject(Failure failure) {
            if (checkpoint == null) {
                if (recipe != null) path.remove(routeKey(recipe));
                return false;
            }
            if (best == null || better(failure, best)) best = failure;
            checkpoint.rollback();
            checkpoint = null;
            path.remove(routeKey(recipe));
            if (explanatory) {
                if (budget < 0) return false;
                phase = 4;
            } else {
                exhausted = budget < 0;
                if (exhausted && !findRealRoute) return false;
                phase = 1;
            }
            return true;
        }
    }

    /**
     * Recipe id, plus the output's item choice for bound dynamic recipes, so each bound variant is
     * tracked on the path separately.
     */
    private String routeKey(CraftingRecipe recipe) {
        return recipe == null ? "" : recipe.m_6423_() + (DynamicCraftingRecipes.bound(recipe) ?
                "|" + ChainCraftingPlan.itemChoice(recipe.m_8043_(level.m_9598_())) : "");
    }

    /**
     * Ranks failure reasons: "space" first, then shortages of specific inputs or routes, then
     * "unsupported", then "cycle"; any other reason, "complex" included, ranks lowest.
     */
    private static int relevance(String reason) {
        return switch (reason) {
            case "space" -> 4;
            case "tool", "provided", "route_missing", "route_required", "materials", "blocked", "seed" -> 3;
            case "unsupported" -> 2;
            case "cycle" -> 1;
            default -> 0;
        };
    }

    /**
     * Higher relevance wins and a tie goes to the failure that got through more steps. Example:
     * "space" beats "materials", and of two "materials" failures the one raised after 5 steps
     * beats one raised after 2.
     */
    private static boolean better(Failure candidate, Failure current) {
        int first = relevance(candidate.reason);
        int second = relevance(current.reason);
        if (first != second) return first > second;
        return candidate.completed > current.completed;
    }

    /**
     * Sum over ingredient keys of how much of the per-batch count the consumable stock lacks,
     * floored at zero per key.
     */
    private int deficit(Stock stock, CraftingRecipe recipe, Map<String, Integer> available) {
        var metadata = index.metadata(recipe);
        int deficit = 0;
        for (var entry : metadata.ingredients().entrySet()) {
            deficit += Math.max(0, metadata.counts().get(entry.getKey()) - available.computeIfAbsent(
                    entry.getKey(), ignored -> stock.materialCount(entry.getValue()::test)));
        }
        return deficit;
    }

    /**
     * Records one missing item on the node and puts a single virtual item into the stock so
     * crafting can continue; for a tool node whose copy passes m_41763_, m_41721_(0) is applied
     * first. No room fails with "space".
     */
    private void supply(Stock stock, int nodeId, String reason) {
        TraceNode node = nodes.get(nodeId);
        touch(node);
        node.missing++;
        node.reason = reason;
        ItemStack virtual = node.item.m_255036_(1);
        if (node.tool && virtual.m_41763_()) virtual.m_41721_(0);
        if (!stock.add(virtual)) fail("space", node.item);
    }

    /**
     * Creates or reuses one child node per distinct ingredient signature of the recipe and returns
     * a map from each occupied grid slot to its child id, cached per parent key and recipe.
     */
    private Map<Integer, Integer> children(int parentId, CraftingRecipe recipe) {
        String linkKey = nodes.get(parentId).key + "|" + recipe.m_6423_();
        Map<Integer, Integer> cached = childLinks.get(linkKey);
        if (cached != null) return cached;
        Map<String, Integer> groups = new HashMap<>();
        Map<Integer, Integer> result = new LinkedHashMap<>();
        var metadata = index.metadata(recipe);
        List<Ingredient> ingredients = metadata.grid();
        for (int slot = 0; slot < ingredients.size(); slot++) {
            Ingredient ingredient = ingredients.get(slot);
            if (ingredient.m_43947_()) continue;
            String signature = metadata.signatures().get(slot);
            Integer childId = groups.get(signature);
            if (childId == null) {
                // Name-based UUID of parent key, recipe id and the signature's first slot, so the
                // same route gives the same key and an existing node is reused instead of
                // duplicated.
                String key = UUID.nameUUIDFromBytes((nodes.get(parentId).key + "|" + recipe.m_6423_() + "|" + slot)
                        .getBytes(StandardCharsets.UTF_8)).toString();
                childId = nodeIds.get(key);
                if (childId == null) {
                    // Creating a node once ChainCraftingPlan.MAX_NODES is reached fails with
                    // "complex".
                    if (nodes.size() >= ChainCraftingPlan.MAX_NODES) fail("complex", recipe.m_8043_(level.m_9598_()));
                    TraceNode child = new TraceNode();
                    child.id = nodes.size();
                    child.parent = parentId;
                    child.slot = slot;
                    child.key = key;
                    child.parentRecipe = recipe.m_6423_();
                    List<ItemStack> alternatives = Arrays.asList(ingredient.m_43908_());
                    List<ItemStack> accessible = new ArrayList<>();
                    for (int i = 0; i < original.size(); i++) {
                        if (!original.get(i).m_41619_() && ingredient.test(original.get(i)) &&
                                rules.get(i).canConsume(original.get(i))) accessible.add(original.get(i));
                    }
                    // The representative item is the first consumable starting stack the
                    // ingredient accepts, else the first alternative whose registry path starts
                    // with "iron_", else the first alternative, taken at count one. available sums
                    // the counts of every accepted consumable starting stack.
                    child.item = accessible.stream().findFirst().orElseGet(() -> alternatives.stream()
                            .filter(item -> BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).m_135815_().startsWith("iron_"))
                            .findFirst().orElse(alternatives.isEmpty() ? ItemStack.f_41583_ : alternatives.get(0)))
                            .m_255036_(1);
                    child.tool = CraftingCompatibility.isTool(child.item);
                    child.available = (int) Math.min(Integer.MAX_VALUE,
                            accessible.stream().mapToLong(ItemStack::m_41613_).sum());
                    childId = child.id;
                    nodes.add(child);
                    nodeIds.put(key, child.id);
                }
                groups.put(signature, childId);
            }
            result.put(slot, childId);
        }
        // A sample grid of representative items runs through remainder prediction: a child becomes
        // a tool when every slot it fills is reusable, and original when every such slot reports
        // "native-original".
        List<ItemStack> sample = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
        result.forEach((slot, id) -> sample.set(slot, nodes.get(id).item.m_255036_(1)));
        try {
            List<CraftingToolAdapter.Prediction> predictions =
                    CraftingCompatibility.predict(level, craftingPlayer, recipe, grid(sample));
            Map<Integer, Boolean> roles = new HashMap<>();
            Map<Integer, Boolean> originals = new HashMap<>();
            result.forEach((slot, id) -> roles.merge(id, predictions.get(slot).use().reusable(),
                    (first, next) -> first && next));
            result.forEach((slot, id) -> originals.merge(id,
                    predictions.get(slot).use().rule().equals("native-original"), (first, next) -> first && next));
            roles.forEach((id, reusable) -> {
                TraceNode child = nodes.get(id);
                touch(child);
                child.tool = reusable;
                child.original = originals.getOrDefault(id, false);
            });
        } catch (Failure unavailable) {
            // Only a "tool_prediction" failure is noted, on the parent; other Failure reasons are
            // dropped and the links are still cached.
            if (unavailable.reason.equals("tool_prediction")) {
                touch(nodes.get(parentId));
                nodes.get(parentId).reason = unavailable.reason;
            }
        }
        childLinks.put(linkKey, result);
        return result;
    }

    /**
     * Performs one craft of a recipe for a node. It assigns stock cells to the grid, and when an
     * ingredient cannot be placed it pushes a ProduceFrame for that slot's child and retries the
     * whole assignment once that frame finishes.
     */
    private final class CraftFrame extends Frame {

        final Stock stock;
        final CraftingRecipe recipe;
        final int depth;
        final int nodeId;
        Map<Integer, Integer> children;
        List<Ingredient> ingredients;

        CraftFrame(Stock stock, CraftingRecipe recipe, int depth, int nodeId) {
            this.stock = stock;
            this.recipe = recipe;
            this.depth = depth;
            this.nodeId = nodeId;
        }

        @Override
        void advance(Deque<Frame> frames) {
            currentNode = nodeId;
            // Recipes CraftingCompatibility cannot predict fail before any state changes.
            if (!CraftingCompatibility.recipePrediction(recipe)) {
                fail("tool_prediction", recipe.m_8043_(level.m_9598_()));
            }
            // The first call records the recipe on the node and creates its children.
            if (children == null) {
                touch(nodes.get(nodeId));
                nodes.get(nodeId).recipe = recipe.m_6423_();
                children = children(nodeId, recipe);
                ingredients = index.metadata(recipe).grid();
            }
            if (--budget < 0) fail("complex", recipe.m_8043_(level.m_9598_()));
            // Before assignment, a child whose fixed route has a pending shared demand and needs
            // starting inputs is produced first, in the amount of that demand. The pushed
            // ProduceFrame removes the demand when it starts, so this check does not push it
            // again.
            if (!sharedDemands.isEmpty()) {
                for (int childId : new LinkedHashSet<>(children.values())) {
                    TraceNode child = nodes.get(childId);
                    Ingredient ingredient = ingredients.get(child.slot);
                    List<ItemStack> alternatives = Arrays.asList(ingredient.m_43908_());
                    ResourceLocation route = fixed(rawCandidates(ingredient::test, alternatives, child.key), child.key);
                    if (route != null && !path.contains(routeKey(index.recipe(route, child.item))) &&
                            sharedDemands.getOrDefault(route, 0) > 0 && index.startingInputs(
                            level, index.recipe(route, child.item)) > 0) {
                        frames.push(new ProduceFrame(stock, ingredient::test, alternatives, depth + 1, childId));
                        return;
                    }
                }
            }
            var assignment = assign(stock, ingredients, recipe);
            // Every position was placed, so the craft is simulated: the recipe must still match,
            // its output must pass the m_41619_ and m_41741_ checks, and remainders are predicted
            // and passed through the protection check before inputs are consumed and output and
            // remainders added.
            if (assignment.missing < 0) {
                TransientCraftingContainer grid = ChainCraftingPlanner.grid(assignment.grid);
                if (!recipe.m_5818_(grid, level)) fail("unsupported", recipe.m_8043_(level.m_9598_()));
                ItemStack result = recipe.m_5874_(grid, level.m_9598_());
                if (result.m_41619_() || result.m_41613_() > result.m_41741_()) fail("unsupported", recipe.m_8043_(level.m_9598_()));
                List<CraftingToolAdapter.Prediction> predictions;
                try {
                    predictions = CraftingCompatibility.predict(level, craftingPlayer, recipe, grid);
                } catch (Failure unavailable) {
                    fail(unavailable.reason, unavailable.missing);
                    return;
                }
                ChainCraftingProtection.check(craftingPlayer, assignment.grid, predictions);
                List<ItemStack> remaining = predictions.stream().map(CraftingToolAdapter.Prediction::remainder).toList();
                stock.consume(assignment.cells, assignment.grid);
                // A stock without room fails with "space"; changes made so far are undone only
                // when an open checkpoint rolls back.
                if (!stock.add(result)) fail("space", result);
                for (ItemStack item : remaining) if (!stock.add(item)) fail("space", item);
                steps.add(new Step(recipe.m_6423_(), assignment.grid, result.m_41777_(),
                        remaining.stream().map(ItemStack::m_41777_).toList(), nodes.get(nodeId).key,
                        predictions.stream().map(CraftingToolAdapter.Prediction::use).toList()));
                TraceNode node = nodes.get(nodeId);
                touch(node);
                // produced grows by the output count and batches by one, while each child's
                // required grows once per grid slot it fills, since children maps slots to ids.
                node.produced += result.m_41613_();
                node.batches++;
                children.values().forEach(id -> {
                    touch(nodes.get(id));
                    nodes.get(id).required++;
                });
                // A child stays a tool only if every slot it filled was reusable in this craft.
                Map<Integer, Boolean> roles = new HashMap<>();
                for (Map.Entry<Integer, Integer> entry : children.entrySet()) {
                    roles.merge(entry.getValue(), predictions.get(entry.getKey()).use().reusable(),
                            (first, next) -> first && next);
                }
                roles.forEach((id, reusable) -> {
                    TraceNode child = nodes.get(id);
                    touch(child);
                    child.tool = reusable;
                });
                if (steps.size() > MAX_STEPS) fail("complex", result);
                frames.pop();
                return;
            }
            // The first position that could not be placed: its child is produced, at least one
            // item and otherwise the per-batch count minus the consumable stock. Example: 3 needed
            // per batch with 1 held gives 2.
            Ingredient missing = ingredients.get(assignment.missing);
            List<ItemStack> alternatives = Arrays.asList(missing.m_43908_());
            // An ingredient with no listed alternatives cannot be produced.
            if (alternatives.isEmpty()) fail("materials", ItemStack.f_41583_);
            var metadata = index.metadata(recipe);
            int needed = Math.max(1, metadata.counts().get(metadata.signatures().get(assignment.missing)) -
                    stock.materialCount(missing::test));
            frames.push(new ProduceFrame(stock, missing::test, alternatives, depth + 1,
                    children.get(assignment.missing), needed));
        }
    }

    /**
     * Lays a shaped pattern into the top-left of a 3x3 grid at x + 3y, reading the pattern at x +
     * width * y; shapeless ingredients fill positions in order. Example: in a 2-wide pattern, cell
     * (1,1) is pattern index 3 and grid index 4.
     */
    public static List<Ingredient> gridIngredients(CraftingRecipe recipe) {
        List<Ingredient> grid = new ArrayList<>(Collections.nCopies(9, Ingredient.f_43901_));
        if (recipe instanceof ShapedRecipe shaped) {
            for (int y = 0; y < shaped.m_44221_(); y++) {
                for (int x = 0; x < shaped.m_44220_(); x++) {
                    grid.set(x + y * 3, recipe.m_7527_().get(x + y * shaped.m_44220_()));
                }
            }
        } else {
            for (int i = 0; i < recipe.m_7527_().size(); i++) {
                grid.set(i, recipe.m_7527_().get(i));
            }
        }
        return grid;
    }

    /**
     * grid holds one input per position, cells the stock cell used at each position or -1, and
     * missing the first position that could not be filled, or -1 when all were.
     */
    private record Assignment(List<ItemStack> grid, int[] cells, int missing) {}

    /**
     * Finds stock cells for every non-empty position without taking more from a cell than it
     * holds. Candidate cells and their totals are computed once per Ingredient instance, compared
     * by identity, positions are matched scarcest first, and the first position that cannot be
     * placed is returned as missing.
     */
    private Assignment assign(Stock stock, List<Ingredient> ingredients, CraftingRecipe recipe) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < 9; i++) if (!ingredients.get(i).m_43947_()) positions.add(i);
        Map<Integer, List<Integer>> candidates = new HashMap<>();
        Map<Ingredient, List<Integer>> matching = new IdentityHashMap<>();
        Map<Ingredient, Integer> quantities = new IdentityHashMap<>();
        int[] counts = new int[9];
        for (int position : positions) {
            Ingredient ingredient = ingredients.get(position);
            List<Integer> cells = matching.get(ingredient);
            if (cells == null) {
                cells = new ArrayList<>();
                int quantity = 0;
                for (int i = 0; i < stock.items.size(); i++) {
                    ItemStack item = stock.items.get(i);
                    if (!item.m_41619_() && ingredient.test(item) && stock.rules.get(i).canConsume(item)) {
                        cells.add(i);
                        quantity = (int) Math.min(Integer.MAX_VALUE, (long) quantity + item.m_41613_());
                    }
                }
                matching.put(ingredient, cells);
                quantities.put(ingredient, quantity);
            }
            counts[position] = quantities.get(ingredient);
            candidates.put(position, cells);
        }
        // Scarcest ingredients are placed first
        positions.sort(Comparator.comparingInt(i -> counts[i]));
        Map<Integer, List<Integer>> owners = new HashMap<>();
        int[] assigned = new int[9];
        Arrays.fill(assigned, -1);
        for (int position : positions) if (!assignPosition(position, candidates, owners, assigned, stock, new boolean[9])) {
            return new Assignment(List.of(), null, position);
        }
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
        for (int position : positions) grid.set(position, stock.items.get(assigned[position]).m_255036_(1));
        // A bound dynamic recipe may reject the grid the matching produced, so a backtracking
        // search over cell choices is tried, failing with "unsupported" if no choice matches.
        if (DynamicCraftingRecipes.bound(recipe) && !recipe.m_5818_(grid(grid), level)) {
            Arrays.fill(assigned, -1);
            if (!assignDynamic(0, positions, candidates, assigned, new HashMap<>(), stock, grid, recipe)) {
                fail("unsupported", recipe.m_8043_(level.m_9598_()));
            }
        }
        return new Assignment(grid, assigned, -1);
    }

    /**
     * Depth-first choice of a cell for each position in order, letting each cell serve as many
     * positions as its m_41613_ value; used and assigned are restored on backtrack, and every call
     * spends budget.
     */
    private boolean assignDynamic(int cursor, List<Integer> positions, Map<Integer, List<Integer>> candidates,
                                  int[] assigned, Map<Integer, Integer> used, Stock stock,
                                  List<ItemStack> grid, CraftingRecipe recipe) {
        if (--budget < 0) fail("complex", recipe.m_8043_(level.m_9598_()));
        if (cursor == positions.size()) return recipe.m_5818_(grid(grid), level);
        int position = positions.get(cursor);
        for (int cell : candidates.get(position)) {
            int taken = used.getOrDefault(cell, 0);
            if (taken >= stock.items.get(cell).m_41613_()) continue;
            used.put(cell, taken + 1);
            assigned[position] = cell;
            grid.set(position, stock.items.get(cell).m_255036_(1));
            if (assignDynamic(cursor + 1, positions, candidates, assigned, used, stock, grid, recipe)) return true;
            used.put(cell, taken);
            assigned[position] = -1;
        }
        grid.set(position, ItemStack.f_41583_);
        return false;
    }

    // Augmenting-path matching of grid positions to stock cells
    private boolean assignPosition(int position, Map<Integer, List<Integer>> candidates,
                                   Map<Integer, List<Integer>> owners, int[] assigned, Stock stock, boolean[] visited) {
        // Every call spends budget, and visited stops a position being revisited within one
        // augmentation.
        if (--budget < 0) fail("complex", ItemStack.f_41583_);
        if (visited[position]) return false;
        visited[position] = true;
        // A cell serves as many positions as its m_41613_ value; the first candidate with room is
        // taken.
        for (int cell : candidates.get(position)) {
            List<Integer> used = owners.get(cell);
            if (used != null && used.size() >= stock.items.get(cell).m_41613_()) continue;
            if (used == null) {
                used = new ArrayList<>();
                owners.put(cell, used);
            }
            used.add(position);
            assigned[position] = cell;
            return true;
        }
        // All candidate cells are full, so one of their current positions is moved to another cell
        // and this position takes its place. Example: cell 1 holds one item used by position A,
        // which could also use cell 2; position B needs cell 1, so A moves to cell 2 and B takes
        // cell 1.
        for (int cell : candidates.get(position)) {
            List<Integer> used = owners.get(cell);
            for (int i = 0; i < used.size(); i++) {
                int previous = used.get(i);
                if (assignPosition(previous, candidates, owners, assigned, stock, visited)) {
                    used.set(i, position);
                    assigned[position] = cell;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps nine stacks in a 3x3 crafting container backed by a throwaway menu; items must have at
     * least nine entries, and each is set as its m_41777_ result.
     */
    public static TransientCraftingContainer grid(List<ItemStack> items) {
        AbstractContainerMenu menu = new AbstractContainerMenu(null, -1) {

            @Override
            public ItemStack m_7648_(Player player, int slot) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(Player player) {
                return true;
            }
        };
        TransientCraftingContainer grid = new TransientCraftingContainer(menu, 3, 3);
        for (int i = 0; i < 9; i++) grid.m_6836_(i, items.get(i).m_41777_());
        return grid;
    }

    /**
     * Remainders per slot from a prediction made with no level and no player.
     */
    public static NonNullList<ItemStack> remaining(CraftingRecipe recipe, TransientCraftingContainer grid) {
        NonNullList<ItemStack> result = NonNullList.m_122780_(grid.m_6643_(), ItemStack.f_41583_);
        List<CraftingToolAdapter.Prediction> predictions =
                CraftingCompatibility.predict(null, null, recipe, grid);
        for (int slot = 0; slot < result.size(); slot++) {
            result.set(slot, predictions.get(slot).remainder().m_41777_());
        }
        return result;
    }

    public static boolean toolWearCompatible(ItemStack actual, ItemStack forecast) {
        return CraftingCompatibility.acceptsForecast(actual, forecast);
    }

    /**
     * Marks the current node with the reason, snapshotting it first for rollback, then throws with
     * the trace when captured, the node id and the step count.
     */
    private void fail(String reason, ItemStack item) {
        if (currentNode >= 0 && currentNode < nodes.size()) {
            touch(nodes.get(currentNode));
            nodes.get(currentNode).reason = reason;
        }
        throw new Failure(reason, item, captureTrace ? trace() : List.of(), currentNode, steps.size());
    }

    /**
     * Simulated inventory with one rule per cell and a stack of undo journals. Writes go through
     * mark(), which saves each changed cell's previous stack in every open journal; rollback puts
     * one journal's saved stacks back and commit discards it.
     */
    public static final class Stock {

        private final List<ItemStack> items;
        private final List<CellRule> rules;
        private final Deque<Map<Integer, ItemStack>> undo = new ArrayDeque<>();
        /**
         * A shared snapshot keeps the given stacks and replaces a cell with its m_41777_ result on
         * first write, so building it does not touch the caller's stacks.
         */
        private final boolean sharedSnapshot;

        public Stock(List<ItemStack> items) {
            this(items, Collections.nCopies(items.size(), PLAYER_SLOT));
        }

        public Stock(List<ItemStack> items, List<CellRule> rules) {
            this(items, rules, false);
        }

        private Stock(List<ItemStack> items, List<CellRule> rules, boolean sharedSnapshot) {
            if (items.size() != rules.size()) {
                throw new IllegalArgumentException("Inventory rules must match its slots");
            }
            this.items = new ArrayList<>(items.size());
            this.rules = List.copyOf(rules);
            this.sharedSnapshot = sharedSnapshot;
            if (sharedSnapshot) this.items.addAll(items);
            else restore(items);
        }

        static Stock fromSnapshot(List<ItemStack> items, List<CellRule> rules) {
            return new Stock(items, rules, true);
        }

        public List<ItemStack> copy() {
            return items.stream().map(ItemStack::m_41777_).toList();
        }

        List<ItemStack> view() {
            return Collections.unmodifiableList(items);
        }

        void refresh(int cell, ItemStack actual) {
            items.set(cell, actual.m_41777_());
        }

        /**
         * Maps a requested grid onto the stock without changing it: each input is sought first as
         * an exact match, then as a tool-wear-compatible one, from cells with enough left after
         * earlier picks; null when any input cannot be found.
         */
        List<ItemStack> compatibleGrid(List<ItemStack> requested) {
            int[] used = new int[items.size()];
            List<ItemStack> result = new ArrayList<>(requested.size());
            for (ItemStack input : requested) {
                if (input.m_41619_()) {
                    result.add(ItemStack.f_41583_);
                    continue;
                }
                ItemStack supplied = ItemStack.f_41583_;
                for (int pass = 0; pass < 2 && supplied.m_41619_(); pass++) {
                    for (int i = 0; i < items.size(); i++) {
                        ItemStack item = items.get(i);
                        int remaining = item.m_41613_() - used[i];
                        if (remaining < input.m_41613_() || !ItemStack.m_41656_(item, input)) continue;
                        ItemStack taken = item.m_255036_(input.m_41613_());
                        if ((pass == 0 ? ItemStack.m_150942_(item, input) :
                                toolWearCompatible(taken, input)) &&
                                rules.get(i).canConsume(used[i] == 0 ? item : item.m_255036_(remaining))) {
                            supplied = taken;
                            used[i] += input.m_41613_();
                            break;
                        }
                    }
                }
                if (supplied.m_41619_()) return null;
                result.add(supplied);
            }
            return result;
        }

        public void restore(List<ItemStack> replacement) {
            items.clear();
            replacement.forEach(item -> items.add(item.m_41777_()));
        }

        private void begin() {
            this.undo.push(new HashMap<>());
        }

        private void commit() {
            this.undo.pop();
        }

        private void rollback() {
            this.undo.pop().forEach(items::set);
        }

        /**
         * Saves the cell's current stack in every open journal that has not saved it yet, so
         * nested rollbacks each restore their own starting state, then returns the live stack for
         * the caller to change.
         */
        private ItemStack mark(int cell) {
            for (Map<Integer, ItemStack> journal : undo) {
                if (!journal.containsKey(cell)) journal.put(cell, sharedSnapshot ? items.get(cell) : items.get(cell).m_41777_());
            }
            if (sharedSnapshot) items.set(cell, items.get(cell).m_41777_());
            return items.get(cell);
        }

        /**
         * Takes one item from each assigned cell, checking again that it still matches its grid
         * stack and may be consumed, otherwise failing with "materials".
         */
        private void consume(int[] cells, List<ItemStack> grid) {
            for (int position = 0; position < cells.length; position++) {
                if (cells[position] < 0) continue;
                int cell = cells[position];
                ItemStack item = items.get(cell);
                if (item.m_41619_() || !rules.get(cell).canConsume(item) ||
                        !ItemStack.m_150942_(item, grid.get(position))) {
                    throw new Failure("materials", grid.get(position));
                }
                mark(cell).m_41774_(1);
            }
        }

        /**
         * Same rule as the static count(): canExtract cells only, capped at int range.
         */
        public int count(Predicate<ItemStack> matches) {
            long count = 0;
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).m_41619_() && matches.test(items.get(i)) &&
                        rules.get(i).canExtract(items.get(i))) count += items.get(i).m_41613_();
            }
            return (int) Math.min(Integer.MAX_VALUE, count);
        }

        /**
         * Same sum over cells that allow consumption, which is what crafting may draw on.
         */
        int materialCount(Predicate<ItemStack> matches) {
            long count = 0;
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).m_41619_() && matches.test(items.get(i)) &&
                        rules.get(i).canConsume(items.get(i))) count += items.get(i).m_41613_();
            }
            return (int) Math.min(Integer.MAX_VALUE, count);
        }

        /**
         * Takes the whole request from the first single cell that holds enough; false if no cell
         * does.
         */
        public boolean remove(ItemStack requested) {
            if (requested.m_41619_()) return true;
            for (int i = 0; i < items.size(); i++) {
                ItemStack item = items.get(i);
                if (item.m_41613_() >= requested.m_41613_() &&
                        ItemStack.m_150942_(item, requested) && rules.get(i).canConsume(item)) {
                    mark(i).m_41774_(requested.m_41613_());
                    return true;
                }
            }
            return false;
        }

        /**
         * Takes the request spread over several cells; cells already reduced stay reduced when it
         * returns false.
         */
        boolean removeAcross(ItemStack requested) {
            int left = requested.m_41613_();
            for (int i = 0; i < items.size() && left > 0; i++) {
                ItemStack item = items.get(i);
                if (item.m_41619_() || !ItemStack.m_150942_(item, requested) ||
                        !rules.get(i).canConsume(item)) continue;
                int taken = Math.min(left, item.m_41613_());
                mark(i).m_41774_(taken);
                left -= taken;
            }
            return left == 0;
        }

        /**
         * Dry run: inserts everything under a temporary journal that is rolled back on every exit.
         */
        boolean canAddAll(List<ItemStack> incoming) {
            begin();
            try {
                for (ItemStack item : incoming) {
                    if (!item.m_41619_() && !add(item)) return false;
                }
                return true;
            } finally {
                rollback();
            }
        }

        /**
         * Fills matching occupied cells up to each cell's limit first, then cells for which
         * m_41619_ holds and whose rule accepts the item; returns whether everything fit, and any
         * part already placed stays. Example: 10 items with limit 64 onto a cell holding 60 put 4
         * there and 6 in the next accepting free cell.
         */
        public boolean add(ItemStack incoming) {
            ItemStack remaining = incoming.m_41777_();
            for (int i = 0; i < items.size(); i++) {
                ItemStack item = items.get(i);
                if (remaining.m_41619_()) return true;
                if (item.m_41619_() || !ItemStack.m_150942_(item, remaining) ||
                        !rules.get(i).accepts(remaining)) continue;
                int moved = Math.min(remaining.m_41613_(),
                        Math.max(0, rules.get(i).limit(remaining) - item.m_41613_()));
                if (moved > 0) {
                    mark(i).m_41769_(moved);
                    remaining.m_41774_(moved);
                }
            }
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).m_41619_() || !rules.get(i).accepts(remaining)) continue;
                int moved = Math.min(remaining.m_41613_(), Math.max(0, rules.get(i).limit(remaining)));
                if (moved > 0) {
                    mark(i);
                    items.set(i, remaining.m_255036_(moved));
                    remaining.m_41774_(moved);
                }
                if (remaining.m_41619_()) return true;
            }
            return remaining.m_41619_();
        }
    }
}
