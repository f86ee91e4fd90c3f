/*
 * Runs, on the server, a per-player crafting viewer and viewer-started crafts, both spread across
 * ticks under a time budget. request() builds or reuses a State in VIEWS, records which recipes
 * the client shows and queues them. At the end of each server tick, tick() advances native work,
 * then Craft jobs in CRAFTS, then each State; a State finishes its root analysis before it
 * evaluates queued recipes one at a time, and streams Availability rows through the report
 * callback. craft() either hands a cached ready plan from the view to ChainCraftingService or
 * queues a Craft that plans over several ticks. Target selections travel inside option choices
 * under a reserved key prefix that baseOptions strips, and logout and server stop clear the
 * per-player maps.
 */
package org.galrora.chaincrafting.common.crafting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static holder subscribed to the Forge event bus so tick, logout and stop receive events; the
 * private constructor keeps it from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "chaincrafting")
public final class ChainCraftingViewer {

    private ChainCraftingViewer() {}

    /**
     * One result row sent to the client. The key names a recipe, a material node, the "$request"
     * pseudo-row or a native row. The reason is a short code such as ready, materials, tool,
     * cursor, route_missing, quantity, changed or retry. The missing, available and required
     * fields are item counts, and detail is the item to show as lacking.
     */
    public record Availability(
            String key,
            boolean ready,
            String reason,
            ItemStack detail,
            int missing,
            int available,
            int required) {

        /**
         * Passes detail through m_255036_(1), so callers must never pass null; ItemStack.f_41583_
         * is used throughout for "no item".
         */
        public Availability {
            detail = detail.m_255036_(1);
        }
    }

    /**
     * Per-player viewer sessions. tick() removes each entry and puts it back, which moves it to
     * the end of this insertion-ordered map, so players take turns being advanced first.
     */
    private static final Map<UUID, State> VIEWS = new LinkedHashMap<>();
    /**
     * At most one pending viewer craft per player, rotated by tick() in the same
     * remove-and-reinsert way as VIEWS.
     */
    private static final Map<UUID, Craft> CRAFTS = new LinkedHashMap<>();
    /**
     * Game time of each player's last accepted request; request() answers "retry" when the next
     * one comes less than 3 ticks later.
     */
    private static final Map<UUID, Long> REQUEST_TIMES = new LinkedHashMap<>();
    /**
     * Memo from recipe id to its key. It is cleared wholesale at 4096 entries to keep it bounded,
     * and keys are simply recomputed, with the same value because name-based UUIDs are
     * deterministic.
     */
    private static final Map<ResourceLocation, String> RECIPE_KEYS = new ConcurrentHashMap<>();
    /**
     * Prefix of choice keys that pick the output item a viewer craft targets; the text after it is
     * an itemChoice string, and the mapped value is the recipe.
     */
    private static final String TARGET_CHOICE = "$viewer/";
    public static final int MAX_VISIBLE_RECIPES = 32;
    /**
     * Per-packet recipe cap, 64 with the visible limit of 32.
     */
    public static final int MAX_VIEW_RECIPES = MAX_VISIBLE_RECIPES * 2;

    /**
     * Gives "recipe/" plus a name-based UUID of the id's text, so one id always maps to the same
     * key across calls.
     */
    public static String recipeKey(ResourceLocation recipe) {
        if (RECIPE_KEYS.size() >= 4096) RECIPE_KEYS.clear();
        return RECIPE_KEYS.computeIfAbsent(recipe, id -> "recipe/" +
                UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Per-target key for dynamic recipes: it hashes the recipe id, a '|' separator and the
     * target's itemChoice together, so two outputs of one recipe get distinct keys. Unlike the
     * single-argument form, the result is not cached.
     */
    public static String recipeKey(ResourceLocation recipe, ItemStack target) {
        return "recipe/" + UUID.nameUUIDFromBytes((recipe + "|" +
                ChainCraftingPlan.itemChoice(target)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same UUID as recipeKey(recipe) under a "native/" prefix. visible() only prunes keys that
     * start with "recipe/", so these rows survive pruning.
     */
    public static String currentRecipeKey(ResourceLocation recipe) {
        return "native/" + recipeKey(recipe).substring("recipe/".length());
    }

    /**
     * Drops any earlier target selector, then adds exactly one that maps the target's itemChoice
     * to the recipe, so requestedTarget later finds a single selector. Routes, provided and
     * blocked pass through unchanged.
     */
    public static ChainCraftingPlan.Options craftOptions(
            ChainCraftingPlan.Options options,
            ResourceLocation recipe,
            ItemStack target) {
        var choices = new LinkedHashMap<>(baseOptions(options).choices());
        choices.put(TARGET_CHOICE + ChainCraftingPlan.itemChoice(target), recipe);
        return new ChainCraftingPlan.Options(
                options.routes(),
                choices,
                options.provided(),
                options.blocked());
    }

    /**
     * Returns the same instance when no selector exists. request() relies on this:
     * baseOptions(o).equals(o) fails exactly when selectors were present.
     */
    static ChainCraftingPlan.Options baseOptions(ChainCraftingPlan.Options options) {
        if (options.choices().keySet().stream().noneMatch(key -> key.startsWith(TARGET_CHOICE))) return options;
        var choices = new LinkedHashMap<>(options.choices());
        choices.keySet().removeIf(key -> key.startsWith(TARGET_CHOICE));
        return new ChainCraftingPlan.Options(options.routes(), choices, options.provided(), options.blocked());
    }

    /**
     * Chooses the output a craft request means. Without a selector, a single candidate is used and
     * several are ambiguous, giving f_41583_. A selector must be the only one and must name this
     * recipe; then the candidate whose itemChoice equals its suffix is returned. Example: selector
     * "$viewer/X" mapped to recipe R, with candidates [A, X] for R, gives X; the same selector
     * asked about another recipe gives f_41583_.
     */
    static ItemStack requestedTarget(
            ResourceLocation recipe,
            List<ItemStack> targets,
            ChainCraftingPlan.Options options) {
        var selectors = options.choices().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(TARGET_CHOICE))
                .toList();
        if (selectors.isEmpty()) return targets.size() == 1 ? targets.get(0) : ItemStack.f_41583_;
        if (selectors.size() != 1 || !recipe.equals(selectors.get(0).getValue())) return ItemStack.f_41583_;
        String key = selectors.get(0).getKey().substring(TARGET_CHOICE.length());
        return targets.stream()
                .filter(item -> ChainCraftingPlan.itemChoice(item).equals(key))
                .findFirst()
                .orElse(ItemStack.f_41583_);
    }

    /**
     * True while a viewer Craft is queued or the service or native crafter reports activity.
     * request() and craft() refuse new work while it holds, and tick() drops views for such
     * players.
     */
    public static boolean active(ServerPlayer player) {
        return CRAFTS.containsKey(player.m_20148_()) ||
                ChainCraftingService.active(player) ||
                ChainCraftingNative.active(player);
    }

    /**
     * Cancels native work first, then removes any queued Craft and tells its callback it stopped,
     * reporting the amount it was about to make (craft.next).
     */
    public static void cancel(ServerPlayer player) {
        ChainCraftingNative.cancel(player);
        var craft = CRAFTS.remove(player.m_20148_());
        if (craft != null)
            craft.report.accept(new ChainCraftingService.Status(
                    false,
                    "cancelled",
                    0,
                    craft.next,
                    0,
                    ItemStack.f_41583_));
    }

    /**
     * Sends every open view a "changed" row through invalidate, then forgets them all, so the next
     * request rebuilds State against the new layouts.
     */
    static void layoutsChanged() {
        for (var view : List.copyOf(VIEWS.values())) view.invalidate();
        VIEWS.clear();
    }

    /**
     * A ready analysis together with the plan that produced it, kept so craft() can skip planning
     * again.
     */
    private record ReadyPlan(ChainCraftingPlan.Analysis analysis, ChainCraftingPlanner.Plan plan) {}

    /**
     * One player's viewer session. The constructor captures a snapshot and starts the root
     * analysis. advance() drives that analysis to completeRoot(), which builds the tree and
     * material rows, and then evaluates queued recipes one child task at a time. matches() decides
     * whether a new request may reuse the session, and valid() whether it still reflects the
     * world.
     */
    private static final class State {

        final ServerPlayer player;
        final Level level;
        final ChainCraftingContext context;
        final ChainCraftingRecipeIndex index;
        /**
         * Index hint revision at creation; any later change makes valid() fail.
         */
        final int hintRevision;
        /**
         * Index restricted to this view's inputs; every child recipe lookup and batch output goes
         * through it rather than through index.
         */
        final ChainCraftingRecipeIndex planningIndex;
        final ItemStack root;
        final ChainCraftingPlan.Options options;
        final ChainCraftingSnapshot snapshot;
        /**
         * Rows keyed by Availability.key, holding both material-node rows and recipe rows.
         */
        final Map<String, Availability> available = new LinkedHashMap<>();
        /**
         * Ready plans by recipe key; advance() evicts the oldest before adding a fifth.
         */
        final Map<String, ReadyPlan> plans = new LinkedHashMap<>();
        /**
         * Recipes still to evaluate, front first. queued holds the same ids, so enqueue can tell
         * whether an id is already in the deque.
         */
        final Deque<ResourceLocation> pending = new ArrayDeque<>();
        final Set<ResourceLocation> queued = new HashSet<>();
        final Set<ResourceLocation> treeRecipes = new HashSet<>();
        final Set<ResourceLocation> visibleRecipes = new HashSet<>();
        /**
         * Set by completeRoot; while it is null the root phase is still running.
         */
        ChainCraftingPlan.Analysis tree;
        ChainCraftingPlan.Analysis current;
        ChainCraftingMaterials.Report materials;
        ChainCraftingAnalysis rootTask;
        /**
         * Analysis for childRecipe; non-null only while a child is being evaluated.
         */
        ChainCraftingAnalysis childTask;
        final List<ItemStack> nativeStock;
        final List<ItemStack> inventory;
        final List<ChainCraftingPlanner.CellRule> rules;
        /**
         * quantity is the requested root count, amount is the count one evaluation produces, and
         * goal is the total target including stock already held.
         */
        final int quantity;
        final int amount;
        final int goal;
        /**
         * Empty unless building inputs failed or the goal overflowed; a non-empty value becomes
         * the reason reported for the root and for every child.
         */
        final String stockProblem;
        final ResourceLocation rootRecipe;
        ResourceLocation childRecipe;
        /**
         * Which output of childRecipe is being evaluated, or f_41583_ when none is.
         */
        ItemStack childTarget = ItemStack.f_41583_;
        /**
         * Whether the full tree went out since the last snapshot request; while it is false and a
         * tree exists, send() forces a full message.
         */
        boolean sentTree;
        boolean invalid;
        Consumer<ChainCraftingNetwork.ViewerResult> report;
        /**
         * nonce echoes the latest request so replies can be matched to it. ticks counts visits
         * from tick(), and requestedAt is the game time of the last request; views idle for more
         * than 100 ticks are dropped.
         */
        int nonce;
        int ticks;
        long requestedAt;

        State(
                ServerPlayer player,
                ChainCraftingContext context,
                ChainCraftingRecipeIndex index,
                ItemStack root,
                ChainCraftingPlan.Options options) {
            this.player = player;
            level = player.m_9236_();
            this.context = context;
            this.index = index;
            hintRevision = index.hintRevision();
            this.root = root.m_255036_(1);
            this.options = options;
            quantity = root.m_41613_();
            snapshot = ChainCraftingSnapshot.capture(context);
            // Root recipe comes from the "root" choice, else from the choice keyed by the root's
            // itemChoice, else null.
            rootRecipe = options.choices().getOrDefault("root",
                    options.choices().get(ChainCraftingPlan.itemChoice(root)));
            ChainCraftingAnalysis.Input view = null;
            String stockProblem = "";
            // Inputs are built for one unit of root. A Failure is kept as the stock problem
            // instead of propagating, and view stays null.
            try {
                view = ChainCraftingAnalysis.input(
                        context,
                        snapshot.inventory(),
                        root,
                        1,
                        true);
            } catch (ChainCraftingPlanner.Failure failure) {
                stockProblem = failure.reason;
            }
            // Fallback inputs: snapshot inventory followed by grid contents, with the inventory
            // rules followed by one PLAYER_SLOT rule per grid slot, so the item and rule lists
            // stay the same length.
            if (view == null) {
                var baseInventory = new ArrayList<>(snapshot.inventory());
                baseInventory.addAll(snapshot.grid());
                inventory = List.copyOf(baseInventory);
                var baseRules = new ArrayList<>(context.inventory.rules());
                baseRules.addAll(Collections.nCopies(context.grid.size(),
                        ChainCraftingPlanner.PLAYER_SLOT));
                rules = List.copyOf(baseRules);
            } else {
                inventory = view.inventory();
                rules = view.rules();
            }
            planningIndex = index.forInputs(inventory, rules);
            var viewRecipe = rootRecipe == null ? null : planningIndex.recipe(rootRecipe, root);
            // The root recipe counts as ready only when it resolves, its output matches root under
            // m_150942_, and it yields 1 to 64 items per craft.
            boolean recipeReady = viewRecipe != null &&
                    ItemStack.m_150942_(root, viewRecipe.m_8043_(level.m_9598_())) &&
                    viewRecipe.m_8043_(level.m_9598_()).m_41613_() > 0 &&
                    viewRecipe.m_8043_(level.m_9598_()).m_41613_() <= 64;
            // Explicit quantity if above 1, else the batch output of a ready recipe, else 1; for
            // example quantity 1 and a recipe yielding 4 give amount 4.
            amount = quantity > 1 ? quantity : recipeReady ? planningIndex.batchOutput(level, viewRecipe) : 1;
            // view.goal() was built for one unit, so goal()-1 is treated as the stock already
            // held, and amount is added to it; view.goal() 6 with amount 4 gives 9. The sum is
            // formed in long so that a value past Integer.MAX_VALUE falls back to amount and sets
            // the problem to "quantity".
            long requested = view == null ? amount : view.goal() - 1L + amount;
            if (requested > Integer.MAX_VALUE) {
                requested = amount;
                stockProblem = "quantity";
            }
            goal = (int) requested;
            this.stockProblem = stockProblem;
            nativeStock = NativeCraftingTree.physical(snapshot);
            // An empty root or a stock problem skips analysis and stores an unavailable result
            // immediately. rootTask stays null, a case completeRoot handles.
            if (root.m_41619_() || !stockProblem.isEmpty()) {
                current = ChainCraftingPlan.Analysis.unavailable(
                        root,
                        amount,
                        0,
                        stockProblem.isEmpty() ? "materials" : stockProblem);
            } else {
                rootTask = new ChainCraftingAnalysis(
                        level,
                        planningIndex,
                        options,
                        root,
                        new ChainCraftingAnalysis.Input(inventory, rules, view.have(), goal),
                        nativeStock,
                        player,
                        ChainCraftingAnalysis.Purpose.VIEWER);
            }
        }

        /**
         * Ends the root phase: takes the root result, builds the tree and material rows, and sends
         * a full message. Only advance() calls it, and only once rootTask has finished or never
         * existed.
         */
        void completeRoot() {
            if (rootTask != null) current = rootTask.result().analysis();
            // A stack on the cursor marks the root not ready with reason "cursor" while keeping
            // its counts and nodes.
            if (!context.menu.m_142621_().m_41619_())
                current = new ChainCraftingPlan.Analysis(
                        root,
                        current.goal(),
                        current.have(),
                        current.batches(),
                        false,
                        "cursor",
                        current.nodes(),
                        current.shortages());
            materials = rootTask == null ? ChainCraftingMaterials.Report.empty() : rootTask.result().materials();
            // Blueprint for amount: taken from the root task when there is one, the unavailable
            // result itself for an empty root, otherwise built by a fresh planner.
            tree = rootTask != null ? rootTask.blueprint(amount, current) :
                    root.m_41619_() ? current :
                            new ChainCraftingPlanner(level, planningIndex, options)
                                    .withPlayer(player)
                                    .blueprint(root, amount, current);
            // Root row key is per target only when the recipe is dynamic; see availabilityKey.
            if (rootRecipe != null)
                publish(availability(availabilityKey(rootRecipe, root), current, amount));
            // Caches the root plan only when it is ready and its first node uses rootRecipe, so a
            // stored plan always belongs to the recipe it is keyed under.
            if (current.ready() && rootTask != null && rootTask.result().plan() != null &&
                    !current.nodes().isEmpty() && rootRecipe != null &&
                    rootRecipe.equals(current.nodes().get(0).recipe()))
                plans.put(recipeKey(rootRecipe, root),
                        new ReadyPlan(current, rootTask.result().plan()));
            // rootTask is no longer needed: advance() knows the root phase is over once tree is
            // set.
            rootTask = null;
            // Live nodes by key, used for material nodes that have no allocation.
            var actual = new HashMap<String, ChainCraftingPlan.Node>();
            current.nodes().forEach(n -> actual.put(n.key(), n));
            // Inventory counts memoised per itemChoice, so several nodes of one item are counted
            // once.
            var counts = new HashMap<String, Integer>();
            // Recipe nodes are recorded so visible() keeps their rows, and every other node
            // becomes a material row. Count and requirement come from the material allocation when
            // present; otherwise count is the inventory total and a tool needs one. A node is
            // ready when its allocation needs nothing more made and has enough, else when its live
            // node misses nothing, else when count reaches required. Example: required 3 and count
            // 1 give missing 2 with reason "materials".
            for (var node : tree.nodes()) {
                if (node.recipe() != null) {
                    treeRecipes.add(node.recipe());
                } else {
                    var use = materials.allocation(node.key());
                    var live = actual.get(node.key());
                    int count = use != null ? use.allocated() :
                            counts.computeIfAbsent(ChainCraftingPlan.itemChoice(node.item()),
                                    ignored -> ChainCraftingPlanner.count(inventory, rules,
                                            item -> ItemStack.m_150942_(item, node.item())));
                    int required = use != null ? use.required() :
                            node.tool() ? 1 : node.required();
                    boolean ready = use != null ? use.make() == 0 && count >= required :
                            live != null ? live.missing() == 0 && live.available() >= required :
                                    count >= required;
                    available.put(node.key(), new Availability(
                            node.key(),
                            ready,
                            ready ? "ready" : node.tool() ? "tool" : "materials",
                            ready ? ItemStack.f_41583_ : node.item(),
                            Math.max(0, required - count),
                            count,
                            required));
                }
            }
            // Drops queued recipes whose rows all exist by now, then brings queued back in line
            // with pending.
            pending.removeIf(this::allAvailable);
            queued.retainAll(pending);
            send(true, List.copyOf(available.values()));
        }

        /**
         * Player present, alive and in the same level, context valid, same live index and hint
         * revision, and inventory unchanged since the snapshot.
         */
        boolean valid() {
            return !player.m_213877_() &&
                    player.m_6084_() &&
                    player.m_9236_() == level &&
                    context.valid(player) &&
                    index == ChainCraftingRecipeIndex.live(player.m_9236_()) &&
                    hintRevision == index.hintRevision() &&
                    snapshot.matches(context);
        }

        /**
         * Reuse test for a new request: same level, menu, index and revision, equal options, same
         * root item and count, and unchanged inventory. Player liveness is left to tick().
         */
        boolean matches(
                ChainCraftingContext context,
                ChainCraftingRecipeIndex index,
                ChainCraftingNetwork.ViewerRequest packet) {
            return player.m_9236_() == level &&
                    this.context.menu == context.menu &&
                    this.index == index &&
                    hintRevision == index.hintRevision() &&
                    options.equals(packet.options()) &&
                    ItemStack.m_150942_(root, packet.root()) &&
                    quantity == packet.root().m_41613_() &&
                    snapshot.matches(context);
        }

        /**
         * Candidate outputs of a recipe, distinct by itemChoice: root first when it is the root
         * recipe, then each tree node using the recipe. With neither, it falls back to the
         * recipe's plain result from index, or f_41583_ if index lacks it, so the list is never
         * empty.
         */
        List<ItemStack> targetsFor(ResourceLocation recipe) {
            var targets = new LinkedHashMap<String, ItemStack>();
            if (recipe.equals(rootRecipe))
                targets.put(ChainCraftingPlan.itemChoice(root), root);
            if (tree != null)
                for (var node : tree.nodes())
                    if (recipe.equals(node.recipe()))
                        targets.putIfAbsent(ChainCraftingPlan.itemChoice(node.item()), node.item());
            if (!targets.isEmpty()) return List.copyOf(targets.values());
            var raw = index.recipe(recipe);
            return List.of(
                    raw == null ? ItemStack.f_41583_ : raw.m_8043_(level.m_9598_()));
        }

        /**
         * Only recipes that CraftingCompatibility.dynamic reports on get one key per target; all
         * others share one key per recipe.
         */
        String availabilityKey(ResourceLocation recipe, ItemStack target) {
            var raw = index.recipe(recipe);
            return raw == null || CraftingCompatibility.dynamic(raw) == null ?
                    recipeKey(recipe) : recipeKey(recipe, target);
        }

        /**
         * True once every candidate target of the recipe has a row.
         */
        boolean allAvailable(ResourceLocation recipe) {
            return targetsFor(recipe).stream()
                    .allMatch(target -> available.containsKey(availabilityKey(recipe, target)));
        }

        void publish(Availability value) {
            available.put(value.key(), value);
        }

        /**
         * Stores the child's row and clears the child state. A still-visible recipe is queued
         * again at the back; enqueue ignores it once all its targets have rows, so a dynamic
         * recipe is worked through one target per pass.
         */
        void finishChild(Availability value) {
            var completed = childRecipe;
            publish(value);
            childRecipe = null;
            childTarget = ItemStack.f_41583_;
            childTask = null;
            if (visibleRecipes.contains(completed))
                enqueue(completed, false);
            send(false, List.of(value));
        }

        /**
         * Ignores recipes that are fully answered or in progress. Otherwise any earlier copy is
         * removed first, so pending holds each id once, at its new front or back position.
         */
        void enqueue(ResourceLocation recipe, boolean first) {
            if (allAvailable(recipe) || recipe.equals(childRecipe)) return;
            if (queued.remove(recipe)) pending.remove(recipe);
            queued.add(recipe);
            if (first) {
                pending.addFirst(recipe);
            } else {
                pending.addLast(recipe);
            }
        }

        /**
         * Replaces the visible set, drops hidden recipes from the queue and abandons a hidden
         * in-progress child. It then prunes "recipe/" rows that belong to neither a tree recipe
         * nor a visible recipe; rows under any other prefix are kept.
         */
        void visible(List<ResourceLocation> recipes) {
            visibleRecipes.clear();
            visibleRecipes.addAll(recipes);
            pending.removeIf(id -> !visibleRecipes.contains(id));
            if (childRecipe != null && !visibleRecipes.contains(childRecipe)) {
                childRecipe = null;
                childTarget = ItemStack.f_41583_;
                childTask = null;
            }
            queued.retainAll(pending);
            var keep = new HashSet<String>();
            treeRecipes.forEach(id -> targetsFor(id)
                    .forEach(target -> keep.add(availabilityKey(id, target))));
            visibleRecipes.forEach(id -> targetsFor(id)
                    .forEach(target -> keep.add(availabilityKey(id, target))));
            available.keySet().removeIf(key -> key.startsWith("recipe/") && !keep.contains(key));
        }

        /**
         * A full message also carries the tree, a summary of current without nodes or shortages,
         * and the materials report. finished means the tree exists, nothing is queued and no child
         * is running.
         */
        void send(boolean full, List<Availability> values) {
            full |= tree != null && !sentTree;
            var summary = full ?
                    new ChainCraftingPlan.Analysis(
                            current.target(),
                            current.goal(),
                            current.have(),
                            current.batches(),
                            current.ready(),
                            current.reason(),
                            List.of(),
                            List.of()) : null;
            // Without a callback nothing is sent and sentTree stays unset, so the first later send
            // is still full.
            if (report == null) return;
            boolean finished = tree != null && pending.isEmpty() && childRecipe == null;
            report.accept(new ChainCraftingNetwork.ViewerResult(
                    context.menu.f_38840_,
                    nonce,
                    full ? tree : null,
                    summary,
                    full ? materials : null,
                    values,
                    finished));
            // While the vanilla grid shows a result from a known recipe, an extra ready "native"
            // row keyed by currentRecipeKey goes out with the same nonce.
            var nativeRecipe = context.nativeRecipe();
            var nativeResult = context.result.m_7993_();
            if (nativeRecipe != null && !nativeResult.m_41619_())
                report.accept(new ChainCraftingNetwork.ViewerResult(
                        context.menu.f_38840_,
                        nonce,
                        null,
                        null,
                        null,
                        List.of(new Availability(
                                currentRecipeKey(nativeRecipe.m_6423_()),
                                true,
                                "native",
                                nativeResult,
                                0,
                                0,
                                nativeResult.m_41613_())),
                        finished));
            if (full) sentTree = true;
        }

        /**
         * One budgeted step. Before the tree exists it advances the root task, returns while that
         * task needs more time, then checks validity and completes the root. After that it starts
         * the next pending child when none is running and advances it until done.
         */
        void advance(long deadline) {
            if (tree == null) {
                if (rootTask != null && !rootTask.advance(deadline)) return;
                if (!valid()) {
                    invalidate();
                    return;
                }
                completeRoot();
                return;
            }
            if (childRecipe == null) {
                if (pending.isEmpty()) return;
                // The recipe taken here may already be fully answered, for example by
                // completeRoot; then this step ends without work.
                childRecipe = pending.removeFirst();
                queued.remove(childRecipe);
                if (allAvailable(childRecipe)) {
                    childRecipe = null;
                    return;
                }
                // Evaluates the first candidate that still lacks a row, or f_41583_ if all have
                // one.
                childTarget = targetsFor(childRecipe).stream()
                        .filter(target -> !available.containsKey(availabilityKey(childRecipe, target)))
                        .findFirst()
                        .orElse(ItemStack.f_41583_);
                var recipe = planningIndex.recipe(childRecipe, childTarget);
                // An unresolvable recipe or a view-wide stock problem ends the child at once with
                // a failed row.
                if (recipe == null || !stockProblem.isEmpty()) {
                    finishChild(new Availability(
                            availabilityKey(childRecipe, childTarget),
                            false,
                            recipe == null ? "route_missing" : stockProblem,
                            ItemStack.f_41583_,
                            0,
                            0,
                            0));
                    return;
                }
                var result = recipe.m_8043_(level.m_9598_());
                // Child goal is one batch on top of current stock, have + amount; the long sum
                // rejects overflow before the int sum is formed.
                int have = ChainCraftingPlanner.count(inventory, rules,
                        stack -> ItemStack.m_150942_(stack, result));
                int amount = planningIndex.batchOutput(level, recipe);
                if (result.m_41619_() || amount < 1 || (long) have + amount > Integer.MAX_VALUE) {
                    finishChild(new Availability(
                            availabilityKey(childRecipe, childTarget),
                            false,
                            "quantity",
                            ItemStack.f_41583_,
                            0,
                            have,
                            amount));
                    return;
                }
                // The child analysis is pinned to childRecipe through options.rootRecipe and runs
                // with the AVAILABILITY purpose.
                childTask = new ChainCraftingAnalysis(
                        level,
                        planningIndex,
                        options.rootRecipe(childRecipe),
                        result,
                        new ChainCraftingAnalysis.Input(inventory, rules, have, have + amount),
                        nativeStock,
                        player,
                        ChainCraftingAnalysis.Purpose.AVAILABILITY);
            }
            if (!childTask.advance(deadline)) return;
            // Checked again after the child finishes, because the world may have changed over the
            // ticks it ran.
            if (!valid()) {
                invalidate();
                return;
            }
            var outcome = childTask.result();
            var result = outcome.analysis();
            // Resolved again for the row's batch amount; if it no longer resolves, the child ends
            // as route_missing.
            var childViewRecipe = planningIndex.recipe(childRecipe, childTarget);
            if (childViewRecipe == null) {
                finishChild(new Availability(
                        availabilityKey(childRecipe, childTarget),
                        false,
                        "route_missing",
                        ItemStack.f_41583_,
                        0,
                        0,
                        0));
                return;
            }
            int amount = planningIndex.batchOutput(level, childViewRecipe);
            // Once four plans are held, the first inserted is evicted before adding, which keeps
            // the cache at four entries or fewer.
            if (result.ready() && outcome.plan() != null) {
                if (plans.size() >= 4)
                    plans.remove(plans.keySet().iterator().next());
                plans.put(recipeKey(childRecipe, childTarget),
                        new ReadyPlan(result, outcome.plan()));
            }
            var value = availability(
                    availabilityKey(childRecipe, childTarget),
                    result,
                    amount);
            // A stack on the cursor replaces the result with a not-ready "cursor" row.
            if (!context.menu.m_142621_().m_41619_())
                value = new Availability(
                        value.key(),
                        false,
                        "cursor",
                        ItemStack.f_41583_,
                        0,
                        value.available(),
                        amount);
            finishChild(value);
        }

        /**
         * Sets invalid so tick() does not put the view back, and tells the client with a
         * "$request" row whose reason is "changed".
         */
        void invalidate() {
            invalid = true;
            send(false, List.of(new Availability(
                    "$request",
                    false,
                    "changed",
                    ItemStack.f_41583_,
                    0,
                    0,
                    0)));
        }
    }

    /**
     * Builds a row from an analysis: the first shortage, if any, supplies detail and missing,
     * while have and the given batch amount fill available and required.
     */
    private static Availability availability(
            String key,
            ChainCraftingPlan.Analysis analysis,
            int amount) {
        var shortage = analysis.shortages().stream().findFirst().orElse(null);
        return new Availability(
                key,
                analysis.ready(),
                analysis.reason(),
                shortage == null ? ItemStack.f_41583_ : shortage.item(),
                shortage == null ? 0 : shortage.amount(),
                analysis.have(),
                amount);
    }

    /**
     * Passes snapshot true, so the full tree is sent again.
     */
    public static void request(
            ServerPlayer player,
            ChainCraftingNetwork.ViewerRequest packet,
            Consumer<ChainCraftingNetwork.ViewerResult> report) {
        request(player, packet, report, true);
    }

    /**
     * Silently ignores packets for another menu, without explicit options, with too many choices
     * or recipes, or carrying target selectors. Requests less than 3 game ticks after the last
     * accepted one get a "retry" row. Otherwise it records the vanilla grid layout, closes the
     * view for an empty request, or reuses or rebuilds State and queues the listed recipes.
     */
    public static void request(
            ServerPlayer player,
            ChainCraftingNetwork.ViewerRequest packet,
            Consumer<ChainCraftingNetwork.ViewerResult> report,
            boolean snapshot) {
        if (player.f_36096_.f_38840_ != packet.menu() ||
                !packet.options().explicit() ||
                packet.options().choices().size() >= ChainCraftingPlan.MAX_CHOICES ||
                packet.recipes().size() > MAX_VIEW_RECIPES ||
                !baseOptions(packet.options()).equals(packet.options())) return;
        long now = player.m_284548_().m_46467_();
        var last = REQUEST_TIMES.get(player.m_20148_());
        // Example: last 100 and now 102 are rejected; now 103 passes and becomes the new last.
        if (last != null && now - last < 3) {
            report.accept(new ChainCraftingNetwork.ViewerResult(
                    packet.menu(),
                    packet.nonce(),
                    null,
                    null,
                    null,
                    List.of(new Availability(
                            "$request",
                            false,
                            "retry",
                            ItemStack.f_41583_,
                            0,
                            0,
                            0)),
                    true));
            return;
        }
        // Stored before the checks below, so a request dropped after this point still counts
        // toward the throttle.
        REQUEST_TIMES.put(player.m_20148_(), now);
        var context = ChainCraftingContext.create(player);
        if (context == null || !context.valid(player) || active(player)) return;
        // When the grid produces a result from a known recipe and some grid slot passes m_6657_,
        // the layout is recorded in the live index.
        var cachedRecipe = context.nativeRecipe();
        if (cachedRecipe != null && !context.result.m_7993_().m_41619_() &&
                context.grid.stream().anyMatch(Slot::m_6657_)) {
            var layout = new NativeCraftingLayout(
                    cachedRecipe.m_6423_(),
                    context.result.m_7993_(),
                    context.grid.stream().map(Slot::m_7993_).toList());
            ChainCraftingRecipeIndex.live(player.m_9236_()).remember(layout);
        }
        // An empty root with no recipes removes the view and answers finished with no rows.
        if (packet.root().m_41619_() && packet.recipes().isEmpty()) {
            VIEWS.remove(player.m_20148_());
            report.accept(new ChainCraftingNetwork.ViewerResult(
                    packet.menu(), packet.nonce(), null, null, null, List.of(), true));
            return;
        }
        var index = ChainCraftingRecipeIndex.live(player.m_9236_());
        var state = VIEWS.get(player.m_20148_());
        // A stored state is reused only if it still matches; otherwise its rows and plans are
        // discarded.
        if (state == null || !state.matches(context, index, packet)) {
            state = new State(player, context, index, packet.root(), packet.options());
            VIEWS.put(player.m_20148_(), state);
        }
        state.nonce = packet.nonce();
        state.report = report;
        state.requestedAt = now;
        // Clearing sentTree makes the next send full, even for a reused state.
        if (snapshot) state.sentTree = false;
        state.visible(packet.recipes());
        // Pushing to the front in reverse order leaves the packet's order ahead of older entries:
        // [A, B, C] pushes C, then B, then A, giving A, B, C.
        for (int i = packet.recipes().size() - 1; i >= 0; i--)
            state.enqueue(packet.recipes().get(i), true);
        // Answers at once with every known row; send makes this full when a tree exists but has
        // not gone out yet.
        state.send(false, List.copyOf(state.available.values()));
    }

    /**
     * Quantity 0 means one batch or, with maximum, as many whole batches as fit in 64.
     */
    public static void craft(
            ServerPlayer player,
            ChainCraftingNetwork.ViewerCraftRequest packet,
            Consumer<ChainCraftingService.Status> report) {
        craft(player, packet, 0, report);
    }

    public static void craft(
            ServerPlayer player,
            ChainCraftingNetwork.ViewerQuantityRequest packet,
            Consumer<ChainCraftingService.Status> report) {
        craft(player, packet.request(), packet.amount(), report);
    }

    /**
     * Starts a viewer craft: checks the menu, options and busy state, resolves the target and
     * recipe, then reuses a cached ready plan from the view or queues a Craft for tick().
     */
    private static void craft(
            ServerPlayer player,
            ChainCraftingNetwork.ViewerCraftRequest packet,
            int quantity,
            Consumer<ChainCraftingService.Status> report) {
        ChainCraftingPlan.Options options = baseOptions(packet.options());
        if (player.f_36096_.f_38840_ != packet.menu() ||
                !packet.options().explicit() ||
                options.choices().size() >= ChainCraftingPlan.MAX_CHOICES) {
            report.accept(new ChainCraftingService.Status(
                    false,
                    "changed",
                    0,
                    0,
                    0,
                    ItemStack.f_41583_));
            return;
        }
        if (active(player)) {
            report.accept(new ChainCraftingService.Status(
                    false,
                    "busy",
                    0,
                    0,
                    0,
                    ItemStack.f_41583_));
            return;
        }
        var index = ChainCraftingRecipeIndex.live(player.m_9236_());
        var state = VIEWS.get(player.m_20148_());
        // A view counts as live only with the same base options and full validity; only then can a
        // selector pick among its targets.
        boolean live = state != null && state.options.equals(options) && state.valid();
        var requested = live ?
                requestedTarget(packet.recipe(), state.targetsFor(packet.recipe()), packet.options()) :
                ItemStack.f_41583_;
        // An empty target is an error when a live view exists, or when the packet carries
        // selectors that no live view can resolve. Without selectors or a view, the recipe is
        // taken from the live index directly.
        if (requested.m_41619_() && (live || !options.equals(packet.options()))) {
            report.accept(new ChainCraftingService.Status(
                    false,
                    "changed",
                    0,
                    0,
                    0,
                    ItemStack.f_41583_));
            return;
        }
        var recipe = requested.m_41619_() ?
                index.recipe(packet.recipe()) :
                state.planningIndex.recipe(packet.recipe(), requested);
        var context = ChainCraftingContext.create(player);
        if (recipe == null || context == null || !context.valid(player)) {
            report.accept(new ChainCraftingService.Status(
                    false,
                    "table",
                    0,
                    0,
                    0,
                    ItemStack.f_41583_));
            return;
        }
        var output = recipe.m_8043_(player.m_9236_().m_9598_());
        int batch = index.batchOutput(player.m_9236_(), recipe);
        // Empty outputs and batches above 64 are refused as "unsupported".
        if (output.m_41619_() || batch < 1 || batch > 64) {
            report.accept(new ChainCraftingService.Status(
                    false,
                    "unsupported",
                    0,
                    0,
                    0,
                    output));
            return;
        }
        // The view is dropped before crafting starts; the client has to send a new request to see
        // availability again.
        VIEWS.remove(player.m_20148_());
        var prepared = !live ? null :
                state.plans.get(recipeKey(packet.recipe(), requested));
        // A cached plan is reused only for a plain single-batch craft whose plan was made for
        // exactly one batch above stock, that is goal - have == batch.
        if (quantity == 0 && !packet.maximum() && prepared != null &&
                prepared.analysis().goal() - prepared.analysis().have() == batch) {
            var selected = options.rootRecipe(packet.recipe());
            ChainCraftingService.retainPlan(
                    player,
                    state.context,
                    state.index,
                    output,
                    prepared.analysis().goal(),
                    selected,
                    prepared.plan());
            ChainCraftingService.request(
                    player,
                    output,
                    prepared.analysis().goal(),
                    selected,
                    batch,
                    report);
            return;
        }
        // Any other case is planned in tick(); the new Craft replaces any earlier entry for this
        // player.
        CRAFTS.put(player.m_20148_(), new Craft(
                player,
                context,
                packet,
                output,
                batch,
                quantity,
                report));
    }

    /**
     * Plans one viewer craft in steps. prepare() builds inputs, a planner, a batch or exact task
     * and a native probe. advance() runs them under a deadline, starts over when the inventory
     * changes, hands off to native crafting if the probe finds a tree, and otherwise passes the
     * finished plan to ChainCraftingService.
     */
    private static final class Craft {

        final ServerPlayer player;
        final Level level;
        final ChainCraftingContext context;
        final ChainCraftingNetwork.ViewerCraftRequest packet;
        final ItemStack output;
        final ChainCraftingPlan.Options options;
        final Consumer<ChainCraftingService.Status> report;
        final ChainCraftingRecipeIndex index;
        final int batch;
        final int quantity;
        ChainCraftingSnapshot snapshot;
        /**
         * Amount being planned and reported; for batch tasks it follows task.amount().
         */
        int next;
        int ticks;
        List<ItemStack> inventory;
        List<ChainCraftingPlanner.CellRule> rules;
        ChainCraftingPlanner planner;
        ChainCraftingPlanner.BatchTask task;
        ChainCraftingPlanner.AnalysisTask exactTask;
        NativeCraftingTree.InspectionTask nativeProbe;
        /**
         * Index hint revision at prepare time; a later change forces a restart.
         */
        int hintRevision;

        Craft(
                ServerPlayer player,
                ChainCraftingContext context,
                ChainCraftingNetwork.ViewerCraftRequest packet,
                ItemStack output,
                int batch,
                int quantity,
                Consumer<ChainCraftingService.Status> report) {
            this.player = player;
            level = player.m_9236_();
            this.context = context;
            this.packet = packet;
            this.output = output.m_41777_();
            options = baseOptions(packet.options())
                    .rootRecipe(packet.recipe());
            this.report = report;
            index = ChainCraftingRecipeIndex.live(player.m_9236_());
            snapshot = ChainCraftingSnapshot.capture(context);
            this.batch = batch;
            this.quantity = quantity;
            next = requested();
        }

        /**
         * Explicit quantity, else with maximum the largest multiple of batch not above 64, else
         * one batch; batch 3 with maximum gives 64 / 3 * 3 = 63.
         */
        int requested() {
            return quantity > 0 ? quantity :
                    packet.maximum() ? 64 / batch * batch : batch;
        }

        /**
         * Builds inputs for next units and may throw Failure, which advance() reports. An exact
         * quantity plans view.goal() with an analysis task; otherwise a batch task is used, and
         * its amount can change next.
         */
        void prepare() {
            var view = ChainCraftingAnalysis.input(
                    context,
                    snapshot.inventory(),
                    output,
                    next,
                    true);
            inventory = view.inventory();
            rules = view.rules();
            planner = new ChainCraftingPlanner(level, index, options)
                    .withPlayer(player);
            if (quantity > 0) exactTask = planner.analysisTask(
                    inventory,
                    output,
                    view.goal(),
                    rules,
                    false,
                    false,
                    false);
            else {
                task = planner.batchTask(
                        inventory,
                        output,
                        batch,
                        next,
                        rules);
                next = task.amount();
            }
            nativeProbe = NativeCraftingTree.inspection(
                    level,
                    index,
                    output,
                    options,
                    NativeCraftingTree.physical(snapshot));
            hintRevision = index.hintRevision();
        }

        /**
         * Returns true once a final status has been reported, and false to stay queued for another
         * tick.
         */
        boolean advance(long deadline) {
            // After 6000 visits the job stops as "complex".
            if (++ticks > 6_000) {
                report.accept(new ChainCraftingService.Status(
                        false,
                        "complex",
                        0,
                        next,
                        0,
                        output));
                return true;
            }
            // A "running" status every 10 visits.
            if (ticks % 10 == 0)
                report.accept(new ChainCraftingService.Status(
                        true,
                        "running",
                        0,
                        next,
                        0,
                        output));
            if (player.m_213877_() ||
                    !player.m_6084_() ||
                    player.m_9236_() != level ||
                    !context.valid(player) ||
                    ChainCraftingRecipeIndex.live(player.m_9236_()) != index) {
                report.accept(new ChainCraftingService.Status(
                        false,
                        "cancelled",
                        0,
                        next,
                        0,
                        ItemStack.f_41583_));
                return true;
            }
            // Inputs restart when the index revision changed since prepare, or when the inventory
            // differs from the snapshot. The inventory is compared on every visit before prepare
            // and on every fourth visit after it.
            if (inventory != null && hintRevision != index.hintRevision() ||
                    (inventory == null || ticks % 4 == 0) &&
                            !snapshot.matches(context)) {
                snapshot = ChainCraftingSnapshot.capture(context);
                next = requested();
                inventory = null;
                task = null;
                exactTask = null;
            }
            if (!context.menu.m_142621_().m_41619_()) {
                report.accept(new ChainCraftingService.Status(
                        false,
                        "cursor",
                        0,
                        next,
                        0,
                        ItemStack.f_41583_));
                return true;
            }
            try {
                // prepare runs on the first visit and after every restart, whenever inventory is
                // null.
                if (inventory == null) prepare();
            } catch (ChainCraftingPlanner.Failure failure) {
                report.accept(new ChainCraftingService.Status(
                        false,
                        failure.reason,
                        0,
                        next,
                        0,
                        failure.missing));
                return true;
            }
            // The native probe runs first, and the job stays queued while it needs time.
            if (nativeProbe != null) {
                if (!nativeProbe.advance(deadline)) return false;
                var nativeTree = nativeProbe.result;
                nativeProbe = null;
                // Inventory changed during the probe: clearing inventory makes prepare, and with
                // it a fresh probe, run on the next visit.
                if (!snapshot.matches(context)) {
                    inventory = null;
                    task = null;
                    exactTask = null;
                    return false;
                }
                // A native tree hands the job to ChainCraftingNative with a target of held plus
                // desired; for maximum, desired here is a flat 64, not whole batches.
                if (nativeTree != null) {
                    var existing = NativeCraftingTree.physical(snapshot);
                    int desired = quantity > 0 ? quantity :
                            packet.maximum() ? 64 : batch;
                    int have = nativeTree.count(existing);
                    if ((long) have + desired > Integer.MAX_VALUE) {
                        report.accept(new ChainCraftingService.Status(
                                false,
                                "quantity",
                                0,
                                desired,
                                0,
                                output));
                        return true;
                    }
                    ChainCraftingNative.tree(
                            player,
                            context,
                            nativeTree,
                            have + desired,
                            existing,
                            desired,
                            packet.maximum(),
                            quantity <= 0 && !packet.maximum() ? 1 : 0,
                            report);
                    return true;
                }
            }
            // Either task returns false while unfinished; a batch task updates next as it goes.
            if (quantity > 0) {
                if (!exactTask.advance(deadline)) return false;
            } else if (!task.advance(deadline)) {
                next = task.amount();
                return false;
            }
            // Inventory changed during planning: take a new snapshot and start over from the full
            // request.
            if (!snapshot.matches(context)) {
                snapshot = ChainCraftingSnapshot.capture(context);
                inventory = null;
                task = null;
                exactTask = null;
                next = requested();
                return false;
            }
            if (quantity == 0) next = task.amount();
            var result = quantity > 0 ? exactTask.result() : task.result();
            // An unready result ends the job with its reason and the first shortage item.
            if (!result.ready()) {
                var shortage = result.shortages().stream()
                        .findFirst()
                        .map(ChainCraftingPlan.Shortage::item)
                        .orElse(ItemStack.f_41583_);
                report.accept(new ChainCraftingService.Status(
                        false,
                        result.reason(),
                        0,
                        next,
                        0,
                        shortage));
                return true;
            }
            // Ready: the plan is kept for the service, which is then asked for result.goal()
            // items.
            ChainCraftingService.retainPlan(
                    player,
                    context,
                    index,
                    output,
                    result.goal(),
                    options,
                    quantity > 0 ? planner.planned() : task.plan());
            ChainCraftingService.request(
                    player,
                    output,
                    result.goal(),
                    options,
                    next,
                    report);
            return true;
        }
    }

    /**
     * At each tick end it runs native, craft and viewer work inside one budget, with native and
     * craft work capped at 1 ms each of it. Entries are removed before they advance and put back
     * only if unfinished, which moves them to the end of their map so others go first next tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long deadline = ChainCraftingWorkBudget.deadline(event);
        // Total budget for native, craft and viewer work this tick, capped at 2 ms
        deadline = Math.min(
                deadline,
                System.nanoTime() + 2_000_000L);
        ChainCraftingNative.tick(Math.min(
                deadline,
                System.nanoTime() + 1_000_000L));
        long craftDeadline = Math.min(
                deadline,
                System.nanoTime() + 1_000_000L);
        // Loops over a copy because entries are removed and put back inside the loop.
        for (var entry : List.copyOf(CRAFTS.entrySet())) {
            if (System.nanoTime() >= craftDeadline) break;
            CRAFTS.remove(entry.getKey());
            if (!entry.getValue().advance(ChainCraftingWorkBudget.slice(craftDeadline)))
                CRAFTS.put(entry.getKey(), entry.getValue());
        }
        for (var entry : List.copyOf(VIEWS.entrySet())) {
            if (System.nanoTime() >= deadline) break;
            var state = entry.getValue();
            VIEWS.remove(entry.getKey());
            // Views whose player left, died, changed level or lost the menu, that went more than
            // 100 ticks without a request, or whose player became busy are dropped without a
            // message.
            if (state.player.m_213877_() ||
                    !state.player.m_6084_() ||
                    state.player.m_9236_() != state.level ||
                    !state.context.valid(state.player) ||
                    state.player.m_284548_().m_46467_() - state.requestedAt > 100 ||
                    active(state.player)) continue;
            // Full validity is checked every fourth visit; a failing view gets a "changed" row and
            // is dropped.
            if (++state.ticks % 4 == 0 && !state.valid()) {
                state.send(false, List.of(new Availability(
                        "$request",
                        false,
                        "changed",
                        ItemStack.f_41583_,
                        0,
                        0,
                        0)));
                continue;
            }
            state.advance(ChainCraftingWorkBudget.slice(deadline));
            // Invalidated views are not put back.
            if (!state.invalid) VIEWS.put(entry.getKey(), state);
        }
    }

    /**
     * Forgets every piece of per-player state for the leaving player, including native work.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        var id = event.getEntity().m_20148_();
        VIEWS.remove(id);
        CRAFTS.remove(id);
        REQUEST_TIMES.remove(id);
        ChainCraftingNative.logout(id);
    }

    /**
     * Clears all static state so nothing carries over to a later server run in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        VIEWS.clear();
        CRAFTS.clear();
        REQUEST_TIMES.clear();
        ChainCraftingNative.clear();
    }
}
