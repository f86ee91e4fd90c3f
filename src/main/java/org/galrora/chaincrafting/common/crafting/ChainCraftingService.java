/*
 * Runs chain crafting on the server: previews of multi-step crafting trees, cost comparisons
 * between alternative recipes for one tree node, and crafting jobs that move items between a
 * player's inventory and the crafting grid one batch at a time. Per-player state lives in static
 * maps keyed by the player's UUID, including cached previews, queued preview jobs, candidate-cost
 * jobs, blueprint trees, retained plans, running jobs and rate-limit timestamps. A request
 * validates its input, then reuses a cached preview plan or a retained plan when level, index,
 * goal, options, target and inventory snapshot all still match, and otherwise starts an
 * incremental planning task. The server tick handler advances crafting jobs, then queued previews,
 * then one candidate step, each inside a slice of a shared time budget. Logout, server stop, tag
 * reloads and layout changes clear the maps and caches that depend on them.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.galrora.chaincrafting.api.CraftingToolAdapter;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "chaincrafting")
public final class ChainCraftingService {
    /**
     * Progress or outcome sent to a request's callback. For "add more" jobs, have and total are
     * the amount made so far and the extra amount asked for. Otherwise they are the current count
     * of the target and the goal. The detail stack carries the missing item on failures and is
     * empty otherwise.
     */
    public record Status(boolean active, String reason, int have, int total, int batches, ItemStack detail) {}
    /**
     * Counters and nanosecond timings for one crafting job. peakTickNanos is the longest single
     * advance in one tick, and reusedPreviews counts plans taken from a cached preview or a
     * retained plan instead of being computed again.
     */
    public record ExecutionStats(int plans, int reusedPreviews, int batches, long planningNanos, long executionNanos,
                                 long peakTickNanos) {}
    /**
     * Insertion order matters. tick moves each unfinished job to the end after advancing it, so
     * when the 1 ms job budget runs out the players who were skipped come first on the next tick.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Stats of each player's most recent finished or stopped job. executionStats falls back to
     * them when no job is running, and nativeStats writes here too.
     */
    private static final Map<UUID, ExecutionStats> EXECUTIONS = new HashMap<>();
    /**
     * Game time of each player's last crafting request. The 5-tick rate limit in request reads it.
     */
    private static final Map<UUID, Long> REQUEST_TIMES = new HashMap<>();
    /**
     * Game time of each player's last accepted preview, used by acceptPreview's 4-tick limit.
     */
    private static final Map<UUID, Long> PREVIEW_TIMES = new HashMap<>();
    /**
     * At most one cached preview per player. metrics, materials, revision, blueprint and
     * candidates all read from it, and CandidateJob.valid compares against it by identity, so
     * replacing it cancels any cost job built on the old one.
     */
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    /**
     * Plans kept by retainPlan for the player's next request. request removes the entry on every
     * call, so a retained plan is offered to at most one job, whether or not that job can use it.
     */
    private static final Map<UUID, ExecutionPreview> EXECUTION_PLANS = new HashMap<>();
    /**
     * A finished planner result together with everything Job.plan must compare (level, index,
     * goal, options, target, snapshot) before reusing it.
     */
    private record ExecutionPreview(Level level, ChainCraftingRecipeIndex index, ItemStack target, int goal,
                                    ChainCraftingPlan.Options options, ChainCraftingSnapshot snapshot,
                                    ChainCraftingPlanner.Plan plan) {}
    /**
     * The last blueprint tree built per player. blueprint reuses it when the recipe choices agree,
     * and node searches it for keys missing from the preview.
     */
    private static final Map<UUID, TreePreview> TREES = new HashMap<>();
    /**
     * Ordered so candidateTick can take the first entry and re-insert unfinished jobs at the end,
     * which rotates work between players one candidate step per tick.
     */
    private static final Map<UUID, CandidateJob> CANDIDATES = new LinkedHashMap<>();
    /**
     * At most one queued asynchronous preview per player. Putting a new job replaces the old one,
     * and the old callback is never called.
     */
    private static final Map<UUID, PreviewJob> PREVIEW_JOBS = new LinkedHashMap<>();
    /**
     * Shared counter. Each new Preview takes the next value, so a player's preview revision grows
     * with every cached result, and revision(player) reports 0 when no preview exists.
     */
    private static int revision;
    /**
     * Cached outcome of a preview analysis. costs caches candidate results under
     * "nodeKey|recipeId" strings, and its insertion order lets candidateTick evict the oldest
     * entry first.
     */
    private record Preview(Level level, ChainCraftingRecipeIndex index, ItemStack target, ChainCraftingPlan.Options options,
                           ChainCraftingAnalysis.Input input, ChainCraftingSnapshot snapshot,
                           ChainCraftingAnalysis.Result result, int revision, int hintRevision,
                           Map<String, ChainCraftingCosts.Candidate> costs) {
        /**
         * Stores the target via m_255036_(1), takes a fresh revision number, and records the
         * index's current hint revision, so a later hint change makes cached() and
         * CandidateJob.valid reject this preview. The cost cache starts empty.
         */
        Preview(Level level, ChainCraftingRecipeIndex index, ItemStack target, ChainCraftingPlan.Options options,
                ChainCraftingAnalysis.Input input, ChainCraftingSnapshot snapshot, ChainCraftingAnalysis.Result result) {
            this(level, index, target.m_255036_(1), options, input, snapshot, result, ++ChainCraftingService.revision,
                    index.hintRevision(), new LinkedHashMap<>());
        }
    }
    /**
     * One message from a candidate job. An abort carries reason "changed", a null candidate and
     * finished true. A normal update carries an empty reason, the computed candidate, and finished
     * true only for the last recipe in the queue.
     */
    public record CostUpdate(String reason, ChainCraftingCosts.Candidate candidate, boolean finished) {}
    /**
     * Works through the queued recipe ids for one node key, computing one candidate cost at a
     * time. recipe, task and index persist across ticks, so a long analysis resumes where it
     * stopped instead of restarting.
     */
    private static final class CandidateJob {
        final ServerPlayer player;
        final Preview preview;
        final String key;
        final Deque<ResourceLocation> recipes;
        final Consumer<CostUpdate> report;
        ResourceLocation recipe;
        ChainCraftingAnalysis task;
        ChainCraftingRecipeIndex index;
        CandidateJob(ServerPlayer player, Preview preview, String key, Deque<ResourceLocation> recipes,
                     Consumer<CostUpdate> report) {
            this.player = player;
            this.preview = preview;
            this.key = key;
            this.recipes = recipes;
            this.report = report;
        }
        /**
         * A job is valid only while the player's cached preview is still this exact Preview
         * object, the level's live index is the preview's index with an unchanged hint revision,
         * and the inventory snapshot still matches. A new preview or a recipe reload therefore
         * ends the job with "changed".
         */
        boolean valid(ChainCraftingContext context) {
            return !player.m_213877_() && player.m_6084_() && player.m_9236_() == preview.level() &&
                    context.valid(player) && !ChainCraftingViewer.active(player) &&
                    PREVIEWS.get(player.m_20148_()) == preview && preview.index() == ChainCraftingRecipeIndex.live(player.m_9236_()) &&
                    preview.hintRevision() == preview.index().hintRevision() && preview.snapshot().matches(context);
        }
    }
    /**
     * The blueprint result together with the index, amount, options and target it was built for.
     * blueprint and node compare these fields before trusting the tree.
     */
    private record TreePreview(ChainCraftingRecipeIndex index, ItemStack target, int amount,
                               ChainCraftingPlan.Options options, ChainCraftingPlan.Analysis tree) {}

    private ChainCraftingService() {}

    /**
     * Incremental preview analysis for one player, queued in PREVIEW_JOBS and stepped by tick
     * until advance returns true. It keeps the context, index, hint revision and snapshot it
     * started with, so it can tell when the world has moved on.
     */
    private static final class PreviewJob {
        final ServerPlayer player;
        final ChainCraftingContext context;
        final Level level;
        final ChainCraftingRecipeIndex index;
        final int hintRevision;
        final ItemStack target;
        final ChainCraftingPlan.Options options;
        final ChainCraftingAnalysis.Input view;
        final ChainCraftingSnapshot snapshot;
        final ChainCraftingAnalysis task;
        final boolean cache;
        /**
         * Counts advance calls so the expensive full check runs on every fourth one.
         */
        int ticks;
        /**
         * Not final because analyzeAsync swaps in the newest callback when an identical request
         * arrives while this job is still running. Only the latest caller receives the result.
         */
        Consumer<ChainCraftingPlan.Analysis> report;

        PreviewJob(ServerPlayer player, ChainCraftingContext context, ChainCraftingRecipeIndex index,
                   ItemStack target, ChainCraftingPlan.Options options, ChainCraftingAnalysis.Input view,
                   ChainCraftingSnapshot snapshot, boolean cache, Consumer<ChainCraftingPlan.Analysis> report) {
            this.player = player;
            this.context = context;
            this.level = player.m_9236_();
            this.index = index;
            // Captured at construction. A later change to the index's hint revision makes both
            // valid and advance report "changed".
            this.hintRevision = index.hintRevision();
            this.target = target.m_255036_(1);
            this.options = options;
            this.view = view;
            this.snapshot = snapshot;
            this.cache = cache;
            this.report = report;
            // The task is built once and stepped by advance. Purpose PREVIEW is used for cached
            // jobs and INSPECTION otherwise, the same choice the synchronous analyze makes.
            this.task = new ChainCraftingAnalysis(level, index, options, target,
                    view, NativeCraftingTree.physical(snapshot), player,
                    cache ? ChainCraftingAnalysis.Purpose.PREVIEW : ChainCraftingAnalysis.Purpose.INSPECTION);
        }

        /**
         * The full validity test, including the snapshot comparison. advance also runs it after
         * the task finishes, so a result computed for an inventory that has since changed is
         * reported as "changed" instead.
         */
        boolean valid() {
            return !player.m_213877_() && player.m_6084_() && player.m_9236_() == level &&
                    context.valid(player) && !active(player) && index == ChainCraftingRecipeIndex.live(level) &&
                    hintRevision == index.hintRevision() && snapshot.matches(context);
        }

        /**
         * Returns true once the job has reported, either a result or "changed", and false to stay
         * queued. For example, calls 1 to 3 check only the cheap conditions, and call 4 also runs
         * valid(). Every return of true follows exactly one report call.
         */
        boolean advance(long deadline) {
            // The full snapshot comparison only runs every fourth tick
            if (player.m_213877_() || !player.m_6084_() || player.m_9236_() != level ||
                    !context.valid(player) || ChainCraftingViewer.active(player) ||
                    index != ChainCraftingRecipeIndex.live(level) || hintRevision != index.hintRevision() ||
                    ((++ticks % 4) == 0 && !valid())) {
                // The unavailable result keeps the goal and the have count from the input view, so
                // the caller still sees the amounts it asked about.
                report.accept(ChainCraftingPlan.Analysis.unavailable(target, view.goal(), view.have(), "changed"));
                return true;
            }
            // The deadline passed before the analysis finished. tick puts the job back at the end
            // of PREVIEW_JOBS.
            if (!task.advance(deadline)) return false;
            if (!valid()) {
                report.accept(ChainCraftingPlan.Analysis.unavailable(target, view.goal(), view.have(), "changed"));
                return true;
            }
            ChainCraftingPlan.Analysis result = task.result().analysis();
            // Only cache-mode jobs become the player's Preview. That replacement also invalidates
            // any running candidate job bound to the previous preview.
            if (cache) PREVIEWS.put(player.m_20148_(),
                    new Preview(level, index, target, options, view, snapshot, task.result()));
            report.accept(withCursor(context, result));
            return true;
        }
    }

    /**
     * Answers immediately on invalid input, a missing table context or a cache hit. A pending job
     * with identical parameters just takes the new callback, and any other request queues a new
     * PreviewJob that replaces the player's pending one.
     */
    public static void analyzeAsync(ServerPlayer player, ItemStack target, int amount, boolean add,
                                    ChainCraftingPlan.Options options, boolean cache,
                                    Consumer<ChainCraftingPlan.Analysis> report) {
        // Amounts outside 1 to MAX_AMOUNT, or an empty target, fail with "quantity" before any
        // context is created.
        if (target.m_41619_() || amount < 1 || amount > ChainCraftingPlan.MAX_AMOUNT) {
            report.accept(ChainCraftingPlan.Analysis.unavailable(target, amount, 0, "quantity")); return;
        }
        ChainCraftingContext context = ChainCraftingContext.create(player);
        if (context == null || !context.valid(player)) {
            report.accept(ChainCraftingPlan.Analysis.unavailable(target, amount, 0, "table")); return;
        }
        ChainCraftingRecipeIndex index = ChainCraftingRecipeIndex.live(player.m_9236_());
        Preview previous = cache ? cached(player, context, index, target, amount, add, options) : null;
        if (previous != null) {
            // The cached answer supersedes any queued computation for this player, so the queued
            // job is dropped without a report.
            PREVIEW_JOBS.remove(player.m_20148_());
            report.accept(withCursor(context, previous.result().analysis()));
            return;
        }
        PreviewJob pending = PREVIEW_JOBS.get(player.m_20148_());
        // The goal is compared in long because add mode sums have and amount. For example, with
        // have 10 and amount 5 in add mode, the pending goal must be 15, and without add it must
        // be 5.
        if (pending != null && pending.level == player.m_9236_() && pending.index == index &&
                pending.hintRevision == index.hintRevision() &&
                pending.view.goal() == (add ? (long) pending.view.have() + amount : amount) &&
                pending.cache == cache && pending.options.equals(options) &&
                ItemStack.m_150942_(pending.target, target) && pending.snapshot.matches(context)) {
            // The existing job continues unchanged. Only the callback is replaced, and the
            // previous callback is never called.
            pending.report = report; return;
        }
        // The snapshot is taken first and the input view is built from its inventory, so the job's
        // later snapshot checks compare against the same state the analysis used.
        ChainCraftingSnapshot snapshot = ChainCraftingSnapshot.capture(context);
        ChainCraftingAnalysis.Input view;
        try { view = ChainCraftingAnalysis.input(context, snapshot.inventory(), target, amount, add); }
        catch (ChainCraftingPlanner.Failure failure) {
            report.accept(ChainCraftingPlan.Analysis.unavailable(target, amount, 0, failure.reason));
            return;
        }
        // put replaces any older pending job for this player, whose callback then never fires.
        PREVIEW_JOBS.put(player.m_20148_(), new PreviewJob(player, context, index, target, options,
                view, snapshot, cache, report));
    }

    /**
     * Keeps a finished plan with a freshly captured snapshot. Job.plan uses it only if level,
     * index, goal, options, target and snapshot all still match at the next request, and request
     * discards it either way.
     */
    static void retainPlan(ServerPlayer player, ChainCraftingContext context,
                           ChainCraftingRecipeIndex index, ItemStack target, int goal,
                           ChainCraftingPlan.Options options, ChainCraftingPlanner.Plan plan) {
        EXECUTION_PLANS.put(player.m_20148_(), new ExecutionPreview(player.m_9236_(), index,
                target.m_255036_(1), goal, options, ChainCraftingSnapshot.capture(context), plan));
    }

    /**
     * When the menu's m_142621_ stack is not empty, the result is rebuilt with its boolean flag
     * false and reason "cursor", keeping target, goal, have, batches, nodes and shortages. request
     * refuses to start in the same situation.
     */
    private static ChainCraftingPlan.Analysis withCursor(ChainCraftingContext context,
                                                         ChainCraftingPlan.Analysis result) {
        return context.menu.m_142621_().m_41619_() ? result : new ChainCraftingPlan.Analysis(
                result.target(), result.goal(), result.have(), result.batches(), false, "cursor",
                result.nodes(), result.shortages());
    }

    /**
     * This overload limits total to 1 to 64 before building default options from the routes. The
     * options overload only requires total of at least 1.
     */
    public static void request(ServerPlayer player, ItemStack target, int total, List<ResourceLocation> routes,
                               Consumer<Status> report) {
        if (total < 1 || total > 64) {
            report.accept(new Status(false, "quantity", 0, total, 0, target));
            return;
        }
        request(player, target, total, ChainCraftingPlan.Options.defaults(routes), report);
    }

    /**
     * True only while a Job sits in JOBS. After a handoff to native tree execution the job has
     * been removed, so this returns false even though crafting continues elsewhere.
     */
    public static boolean active(ServerPlayer player) {
        return JOBS.containsKey(player.m_20148_());
    }

    /**
     * Prefers stats from the native executor, then live stats of a running job, then the last
     * recorded stats, and finally a zero record.
     */
    public static ExecutionStats executionStats(ServerPlayer player) {
        ExecutionStats nativeStats = ChainCraftingNative.treeStats(player);
        if (nativeStats != null) return nativeStats;
        Job job = JOBS.get(player.m_20148_());
        return job == null ? EXECUTIONS.getOrDefault(player.m_20148_(), new ExecutionStats(0, 0, 0, 0L, 0L, 0L)) : job.stats();
    }

    static void nativeStats(ServerPlayer player, ExecutionStats stats) {
        EXECUTIONS.put(player.m_20148_(), stats);
    }

    /**
     * Rate limit of one preview per 4 game ticks. If the last accepted time is 100, a call at 103
     * returns false and keeps 100, and a call at 104 returns true and stores 104. Rejected calls
     * never move the window.
     */
    public static boolean acceptPreview(ServerPlayer player) {
        long now = player.m_284548_().m_46467_(); Long last = PREVIEW_TIMES.get(player.m_20148_());
        if (last != null && now - last < 4) return false;
        PREVIEW_TIMES.put(player.m_20148_(), now); return true;
    }

    /**
     * Same as the private analyze with caching on, so a successful result replaces the player's
     * Preview.
     */
    public static ChainCraftingPlan.Analysis analyze(ServerPlayer player, ItemStack target, int amount, boolean add, ChainCraftingPlan.Options options) {
        return analyze(player, target, amount, add, options, true);
    }

    /**
     * Runs the same analysis with caching off and purpose INSPECTION, leaving the player's cached
     * Preview untouched.
     */
    public static ChainCraftingPlan.Analysis inspect(ServerPlayer player, ItemStack target, int amount, boolean add, ChainCraftingPlan.Options options) {
        return analyze(player, target, amount, add, options, false);
    }

    /**
     * Synchronous counterpart of analyzeAsync, with the same validation and cache lookup. It runs
     * the analysis to completion in this call and logs runs that take 100 ms or more.
     */
    private static ChainCraftingPlan.Analysis analyze(ServerPlayer player, ItemStack target, int amount, boolean add, ChainCraftingPlan.Options options, boolean cache) {
        long started = System.nanoTime();
        if (target.m_41619_() || amount < 1 || amount > ChainCraftingPlan.MAX_AMOUNT)
            return ChainCraftingPlan.Analysis.unavailable(target, amount, 0, "quantity");
        ChainCraftingContext context = ChainCraftingContext.create(player);
        if (context == null || !context.valid(player)) return ChainCraftingPlan.Analysis.unavailable(target, amount, 0, "table");
        ChainCraftingRecipeIndex index = ChainCraftingRecipeIndex.live(player.m_9236_());
        Preview previous = cache ? cached(player, context, index, target, amount, add, options) : null;
        if (previous != null) return withCursor(context, previous.result().analysis());
        ChainCraftingSnapshot snapshot = ChainCraftingSnapshot.capture(context);
        ChainCraftingAnalysis.Input view;
        try { view = ChainCraftingAnalysis.input(context, snapshot.inventory(), target, amount, add); }
        catch (ChainCraftingPlanner.Failure failure) {
            // If building the input fails, the unavailable result still reports how many matching
            // target items the snapshot stock holds.
            return ChainCraftingPlan.Analysis.unavailable(target, amount,
                    context.inventory.stock(snapshot.inventory()).count(item ->
                            ItemStack.m_150942_(item, target)), failure.reason);
        }
        ChainCraftingAnalysis.Result outcome = new ChainCraftingAnalysis(player.m_9236_(), index, options,
                target, view, NativeCraftingTree.physical(snapshot), player,
                cache ? ChainCraftingAnalysis.Purpose.PREVIEW : ChainCraftingAnalysis.Purpose.INSPECTION).complete();
        ChainCraftingPlan.Analysis result = outcome.analysis();
        // Caches only if the inventory and live index did not change while the analysis ran, so a
        // later cache hit cannot return a result built for a different state.
        if (cache && snapshot.matches(context) && index == ChainCraftingRecipeIndex.live(player.m_9236_())) {
            PREVIEWS.put(player.m_20148_(), new Preview(player.m_9236_(), index, target, options, view,
                    snapshot, outcome));
        }
        // Whole milliseconds by integer division, so 99.9 ms becomes 99 and is not logged.
        long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
        if (elapsedMs >= 100L) {
            LoggerFactory.getLogger(ChainCraftingService.class).info(
                    "Chain preview computation: {} ms, target={}, cached={}, slots={}, nodes={}",
                    elapsedMs, BuiltInRegistries.f_257033_.m_7981_(target.m_41720_()), false,
                    view.inventory().size(), result.nodes().size());
        }
        return withCursor(context, result);
    }

    /**
     * Read from the cached preview, with an empty value when the player has none. materials and
     * revision below follow the same rule.
     */
    public static ChainCraftingCosts.Metrics metrics(ServerPlayer player) {
        Preview preview = PREVIEWS.get(player.m_20148_()); return preview == null ? ChainCraftingCosts.Metrics.empty() : preview.result().metrics();
    }

    public static ChainCraftingMaterials.Report materials(ServerPlayer player) {
        Preview preview = PREVIEWS.get(player.m_20148_());
        return preview == null ? ChainCraftingMaterials.Report.empty() : preview.result().materials();
    }

    public static int revision(ServerPlayer player) {
        Preview preview = PREVIEWS.get(player.m_20148_());
        return preview == null ? 0 : preview.revision();
    }

    /**
     * Returns "changed" unless the cached preview has the same options and target. Nodes marked
     * "native_pending" are answered by a native inspection when one is available. Otherwise the
     * stored tree is reused when it still fits, and a new blueprint is planned and stored when it
     * does not.
     */
    public static ChainCraftingPlan.Analysis blueprint(ServerPlayer player, ItemStack target, int amount, ChainCraftingPlan.Options options) {
        Preview preview = PREVIEWS.get(player.m_20148_());
        if (preview == null || !preview.options().equals(options) || !ItemStack.m_150942_(preview.target(), target)) {
            return ChainCraftingPlan.Analysis.unavailable(target, amount, 0, "changed");
        }
        if (preview.result().analysis().nodes().stream()
                .anyMatch(node -> node.reason().equals("native_pending"))) {
            NativeCraftingTree nativeTree = NativeCraftingTree.inspect(player.m_9236_(),
                    preview.index(), target, options, preview.input().inventory());
            if (nativeTree != null) {
                return nativeTree.withPlayer(player).analysis(preview.input().inventory(), amount);
            }
        }
        // Maps each preview node key to the recipe the preview chose for it. Nodes without a
        // recipe are left out.
        Map<String, ResourceLocation> guides = new LinkedHashMap<>();
        for (ChainCraftingPlan.Node current : preview.result().analysis().nodes()) if (current.recipe() != null) guides.put(current.key(), current.recipe());
        TreePreview previous = TREES.get(player.m_20148_());
        if (previous != null && previous.index() == preview.index() && previous.amount() == amount &&
                previous.options().equals(options) && ItemStack.m_150942_(previous.target(), target)) {
            // An empty guides map passes the allMatch check below, so a preview with no chosen
            // recipes always reuses a matching stored tree.
            Map<String, ResourceLocation> remembered = new HashMap<>();
            previous.tree().nodes().forEach(node -> { if (node.recipe() != null) remembered.put(node.key(), node.recipe()); });
            // Reuse the previous tree when every recipe chosen in the preview is still the same
            if (guides.entrySet().stream().allMatch(entry -> entry.getValue().equals(remembered.get(entry.getKey())))) return previous.tree();
        }
        // Plans the blueprint against the preview's own analysis, so recipe choices from the
        // preview carry over into the tree.
        ChainCraftingPlan.Analysis tree = new ChainCraftingPlanner(player.m_9236_(), preview.index(), options)
                .withPlayer(player).blueprint(target, amount, preview.result().analysis());
        // Overwrites the player's stored tree. node uses it only while its index, options and
        // target agree with the current preview.
        TREES.put(player.m_20148_(), new TreePreview(preview.index(), target.m_255036_(1), amount, options, tree));
        return tree;
    }

    /**
     * Looks in the preview's own nodes first, then in the stored blueprint tree if it was built
     * for the same index, options and target. It returns null when neither has the key, and
     * candidates and candidateTick treat that as "changed".
     */
    private static ChainCraftingPlan.Node node(ServerPlayer player, Preview preview, String key) {
        ChainCraftingPlan.Node found = preview.result().analysis().nodes().stream()
                .filter(value -> value.key().equals(key)).findFirst().orElse(null);
        if (found != null) return found;
        TreePreview tree = TREES.get(player.m_20148_());
        return tree == null || tree.index() != preview.index() || !tree.options().equals(preview.options()) ||
                !ItemStack.m_150942_(tree.target(), preview.target()) ? null : tree.tree().nodes().stream()
                .filter(value -> value.key().equals(key)).findFirst().orElse(null);
    }

    /**
     * Computes the cost of using recipe id at one node in a single call, without a player. The
     * index is narrowed to the given inventory and rules first, and any planner failure becomes an
     * unavailable candidate with empty metrics.
     */
    public static ChainCraftingCosts.Candidate evaluate(Level level, ChainCraftingRecipeIndex index, List<ItemStack> inventory,
                                                       List<ChainCraftingPlanner.CellRule> rules, ItemStack target, int goal,
                                                       ChainCraftingPlan.Options options, ChainCraftingPlan.Node node,
                                                       ResourceLocation id) {
        try {
            index = index.forInputs(inventory, rules); ChainCraftingPlan.Options selected = candidateOptions(level, index, options, node, id);
            ChainCraftingAnalysis.Input input = new ChainCraftingAnalysis.Input(inventory, rules, 0, goal);
            ChainCraftingAnalysis.Result result = new ChainCraftingAnalysis(level, index, selected,
                    target, input, input.accessible(), null,
                    ChainCraftingAnalysis.Purpose.CANDIDATE).complete();
            return new ChainCraftingCosts.Candidate(id, result.analysis(), result.metrics());
        } catch (ChainCraftingPlanner.Failure failure) {
            return new ChainCraftingCosts.Candidate(id, ChainCraftingPlan.Analysis.unavailable(target, goal, 0, failure.reason), ChainCraftingCosts.Metrics.empty());
        }
    }

    /**
     * Builds options that force recipe id at the node, and throws a Failure when the choice is not
     * allowed. Codes: "blocked" for a blocked recipe, "route_missing" when the recipe does not fit
     * the node, "complex" when there would be too many choices.
     */
    private static ChainCraftingPlan.Options candidateOptions(Level level, ChainCraftingRecipeIndex index,
                                                              ChainCraftingPlan.Options options,
                                                              ChainCraftingPlan.Node node, ResourceLocation id) {
        if (options.blocked().contains(id)) throw new ChainCraftingPlanner.Failure("blocked", node.item());
        var raw = index.recipe(id, node.item()); boolean valid = raw != null;
        // A root node (parent below 0) accepts the recipe only if the recipe's output matches the
        // node's item.
        if (valid && node.parent() < 0) valid = ItemStack.m_150942_(raw.m_8043_(level.m_9598_()), node.item());
        else if (valid) { var parent = index.recipe(node.parentRecipe());
            // A child node needs its parent recipe and a slot from 0 to 8. If the parent is
            // dynamic, the output must match the node item. Otherwise the parent's grid ingredient
            // at that slot must accept the output.
            valid = parent != null && node.slot() >= 0 && node.slot() < 9 && (CraftingCompatibility.dynamic(parent) != null ? ItemStack.m_150942_(node.item(), raw.m_8043_(level.m_9598_())) : index.metadata(parent).grid().get(node.slot()).test(raw.m_8043_(level.m_9598_()))); }
        if (!valid) throw new ChainCraftingPlanner.Failure("route_missing", node.item());
        // Copies the choices, so the caller's options are never changed. Replacing an existing
        // choice for the same key does not grow the map, so only a new key can push it past
        // MAX_CHOICES.
        Map<String, ResourceLocation> choices = new LinkedHashMap<>(options.choices()); choices.put(node.key(), id);
        if (choices.size() > ChainCraftingPlan.MAX_CHOICES) throw new ChainCraftingPlanner.Failure("complex", node.item());
        // The node key is removed from a copy of the provided set, so the candidate options no
        // longer list this node as provided.
        Set<String> provided = new HashSet<>(options.provided()); provided.remove(node.key());
        return new ChainCraftingPlan.Options(options.routes(), choices, provided, options.blocked());
    }

    /**
     * Any earlier candidate job for the player is dropped first. A new one is queued only if the
     * cached preview is exactly what cached() returns for these arguments and the node exists.
     * Duplicate ids are removed while their first order is kept.
     */
    public static void candidates(ServerPlayer player, ItemStack target, int amount, boolean add,
                                  ChainCraftingPlan.Options options, String key, List<ResourceLocation> ids,
                                  Consumer<CostUpdate> report) {
        CANDIDATES.remove(player.m_20148_());
        Preview preview = PREVIEWS.get(player.m_20148_());
        ChainCraftingContext context = ChainCraftingContext.create(player);
        // The ids must be non-empty because candidateTick takes the first recipe unconditionally.
        if (ids.isEmpty() || ids.size() > ChainCraftingCosts.MAX_CANDIDATES || context == null || preview == null || !context.valid(player) ||
                active(player) || amount < 1 || amount > ChainCraftingPlan.MAX_AMOUNT ||
                cached(player, context, ChainCraftingRecipeIndex.live(player.m_9236_()),
                        target, amount, add, options) != preview || node(player, preview, key) == null) {
            report.accept(new CostUpdate("changed", null, true)); return;
        }
        CANDIDATES.put(player.m_20148_(), new CandidateJob(player, preview, key, new ArrayDeque<>(new LinkedHashSet<>(ids)), report));
    }

    /**
     * Does at most one step of one job per call. It takes the first job in order, computes or
     * resumes one recipe's cost, and re-inserts the job at the end while recipes remain.
     */
    private static void candidateTick(long deadline) {
        if (CANDIDATES.isEmpty()) return;
        UUID id = CANDIDATES.keySet().iterator().next(); CandidateJob job = CANDIDATES.remove(id);
        ChainCraftingContext context = ChainCraftingContext.create(job.player); Preview preview = job.preview;
        if (context == null || !job.valid(context)) { job.report.accept(new CostUpdate("changed", null, true)); return; }
        // A new recipe is taken only when none is in progress. An unfinished analysis from an
        // earlier tick keeps its recipe and task.
        if (job.recipe == null) job.recipe = job.recipes.removeFirst();
        // For example, node key "k" and recipe r give the key "k|" followed by r's id. A hit skips
        // the analysis entirely and goes straight to the report.
        String cacheKey = job.key + "|" + job.recipe; ChainCraftingCosts.Candidate cost = preview.costs().get(cacheKey);
        if (cost == null) {
            ChainCraftingPlan.Node node = node(job.player, preview, job.key);
            if (node == null) { job.report.accept(new CostUpdate("changed", null, true)); return; }
            try {
                if (job.task == null) {
                    // The narrowed index is built once per job and shared by every recipe it
                    // evaluates.
                    if (job.index == null) job.index = preview.index().forInputs(preview.input().inventory(), preview.input().rules());
                    ChainCraftingRecipeIndex index = job.index;
                    ChainCraftingPlan.Options options = candidateOptions(job.player.m_9236_(), index,
                            preview.options(), node, job.recipe);
                    job.task = new ChainCraftingAnalysis(job.player.m_9236_(), index, options,
                            preview.target(), preview.input(), preview.input().accessible(), job.player,
                            ChainCraftingAnalysis.Purpose.CANDIDATE);
                }
                // Out of time. The job goes back under the same id, at the end of the queue, with
                // its task kept.
                if (!job.task.advance(deadline)) { CANDIDATES.put(id, job); return; }
                cost = new ChainCraftingCosts.Candidate(job.recipe, job.task.result().analysis(),
                        job.task.result().metrics());
            }
            catch (ChainCraftingPlanner.Failure failure) { cost = new ChainCraftingCosts.Candidate(job.recipe, ChainCraftingPlan.Analysis.unavailable(preview.target(), preview.input().goal(), 0, failure.reason), ChainCraftingCosts.Metrics.empty()); }
            // Checked again after the possibly long analysis, so a cost computed against a
            // replaced preview is never cached or reported.
            if (!job.valid(context)) { job.report.accept(new CostUpdate("changed", null, true)); return; }
            // Evict the oldest cached cost once the cache is full
            if (preview.costs().size() >= 128) preview.costs().remove(preview.costs().keySet().iterator().next());
            // With the eviction above, a preview holds at most 128 cached costs.
            preview.costs().put(cacheKey, cost);
        }
        // Clears the per-recipe state before reporting, so the next call starts the next queued
        // recipe. finished is true exactly when no recipes remain.
        job.recipe = null; job.task = null; boolean finished = job.recipes.isEmpty(); job.report.accept(new CostUpdate("", cost, finished));
        if (!finished) CANDIDATES.put(id, job);
    }

    /**
     * Returns the stored preview only if level, index, hint revision, goal, options, target and
     * snapshot all match. For example, amount 32 without add needs a stored goal of 32, and with
     * add and a stored have of 20, amount 12 also needs 32.
     */
    private static Preview cached(ServerPlayer player, ChainCraftingContext context, ChainCraftingRecipeIndex index, ItemStack target, int amount, boolean add, ChainCraftingPlan.Options options) {
        Preview previous = PREVIEWS.get(player.m_20148_());
        return previous != null && previous.level() == player.m_9236_() && previous.index() == index &&
                previous.hintRevision() == index.hintRevision() &&
                previous.input().goal() == (add ? (long) previous.input().have() + amount : amount) &&
                previous.options().equals(options) && ItemStack.m_150942_(previous.target(), target) &&
                previous.snapshot().matches(context) ? previous : null;
    }

    /**
     * The plain request, with no "additional" amount, so the job aims for total items in absolute
     * terms.
     */
    public static void request(ServerPlayer player, ItemStack target, int total, ChainCraftingPlan.Options options, Consumer<Status> report) {
        request(player, target, total, options, 0, report);
    }

    /**
     * The order of checks matters. The retained plan is removed before any other check, and the
     * request timestamp is stored before validation, so a rejected request still starts a new
     * 5-tick window. Only the viewer "busy" case returns before both.
     */
    public static void request(ServerPlayer player, ItemStack target, int total, ChainCraftingPlan.Options options, int additional, Consumer<Status> report) {
        if (ChainCraftingViewer.active(player)) {
            report.accept(new Status(false, "busy", 0, total, 0, target));
            return;
        }
        ExecutionPreview prepared = EXECUTION_PLANS.remove(player.m_20148_());
        long now = player.m_284548_().m_46467_(); Long last = REQUEST_TIMES.put(player.m_20148_(), now);
        if (last != null && now - last < 5) { report.accept(new Status(false, "retry", 0, total, 0, target)); return; }
        if (target.m_41619_() || total < 1) { report.accept(new Status(false, "quantity", 0, total, 0, target)); return; }
        ChainCraftingContext context = ChainCraftingContext.create(player);
        if (context == null || !context.valid(player)) {
            report.accept(new Status(false, "table", 0, total, 0, target));
            return;
        }
        if (!context.menu.m_142621_().m_41619_()) { report.accept(new Status(false, "cursor", 0, total, 0, target)); return; }
        if (additional < 0 || additional > ChainCraftingPlan.MAX_AMOUNT) { report.accept(new Status(false, "quantity", 0, total, 0, target)); return; }
        List<ItemStack> snapshot = context.inventory.snapshot();
        ChainCraftingAnalysis.Input view;
        // With additional above 0 the input is built in add mode, adding that amount to what the
        // player has. Otherwise total is the absolute goal.
        try { view = ChainCraftingAnalysis.input(context, snapshot, target, additional > 0 ? additional : total, additional > 0); }
        catch (ChainCraftingPlanner.Failure failure) { report.accept(new Status(false, failure.reason, 0, total, 0, target)); return; }
        // The job's total is the computed goal from the view, not the raw argument, so add-mode
        // jobs also get an absolute target count.
        Job job = new Job(player, context, target.m_255036_(1), view.goal(), options, additional, report);
        job.prepared = prepared;
        // A running cost comparison for this player is dropped, since crafting will change the
        // inventory it relied on.
        CANDIDATES.remove(player.m_20148_());
        try {
            // The goal is already met, so the job reports "complete" without being registered in
            // JOBS.
            if (view.have() >= view.goal()) { job.status(false, "complete", ItemStack.f_41583_); return; }
            job.plan(view.inventory());
            // When a plan was reused, no planning task exists, and the grid is emptied now.
            // Otherwise grid recovery waits until planning finishes inside advance.
            if (job.planning == null) { job.recoverGrid(); job.initial = false; }
            context.menu.m_38946_();
            JOBS.put(player.m_20148_(), job);
            job.status(true, "running", ItemStack.f_41583_);
        } catch (ChainCraftingPlanner.Failure failure) { job.status(false, failure.reason, failure.missing); }
    }

    /**
     * Stops everything the player has queued. Only a registered job sends a "cancelled" status,
     * and pending preview callbacks are dropped silently.
     */
    public static void cancel(ServerPlayer player) {
        Job job = JOBS.remove(player.m_20148_());
        if (job != null) job.status(false, "cancelled", ItemStack.f_41583_);
        PREVIEW_JOBS.remove(player.m_20148_());
        EXECUTION_PLANS.remove(player.m_20148_());
        ChainCraftingViewer.cancel(player);
    }

    /**
     * Removes every cached preview and blueprint tree. Candidate jobs then fail their identity
     * check and report "changed".
     */
    static void layoutsChanged() {
        PREVIEWS.clear();
        TREES.clear();
    }

    /**
     * Runs only in the END phase. Crafting jobs get up to 1 ms, previews up to 0.5 ms measured
     * from when their loop starts, and one candidate step gets whatever remains before the overall
     * deadline.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Per-tick time budget shared by crafting jobs, previews and candidate costs
        long deadline = Math.min(ChainCraftingWorkBudget.deadline(event), System.nanoTime() + 2_000_000L);
        // For example, if the budget deadline is 3 ms away, the overall deadline becomes 2 ms from
        // now and jobs must stop after 1 ms.
        long jobDeadline = Math.min(deadline, System.nanoTime() + 1_000_000L);
        // The loop iterates over a copy because it removes and re-inserts entries in JOBS as it
        // goes.
        for (Job job : List.copyOf(JOBS.values())) {
            if (System.nanoTime() >= jobDeadline) break;
            // The player is gone or the crafting context is no longer valid, so the job is removed
            // and reports "cancelled".
            if (job.player.m_213877_() || !job.player.m_6084_() || job.player.m_9236_() != job.level || !job.context.valid(job.player)) { JOBS.remove(job.player.m_20148_()); job.status(false, "cancelled", ItemStack.f_41583_); continue; }
            try {
                // A job that needs more than 6000 of its own advances fails with "complex".
                if (++job.ticks > 6_000) throw new ChainCraftingPlanner.Failure("complex", job.target);
                long started = System.nanoTime();
                boolean finished;
                try {
                    finished = job.advance(ChainCraftingWorkBudget.slice(jobDeadline));
                } finally {
                    // Time is recorded in finally, so advances that throw still count toward
                    // executionNanos and the peak.
                    long elapsed = System.nanoTime() - started;
                    job.executionNanos += elapsed;
                    job.peakTickNanos = Math.max(job.peakTickNanos, elapsed);
                }
                // advance can remove or replace the job itself, through the native handoff, cancel
                // or a new request. Such a job is skipped here, and tick sends no status for it.
                if (JOBS.get(job.player.m_20148_()) != job) continue;
                if (finished) JOBS.remove(job.player.m_20148_());
                else {
                    // Move the job to the end so other players get their turn
                    JOBS.remove(job.player.m_20148_());
                    JOBS.put(job.player.m_20148_(), job);
                }
                // Running jobs report every 10th advance, and finished jobs report once with
                // "complete".
                if (finished || (job.ticks % 10) == 0) job.status(!finished, finished ? "complete" : "running", ItemStack.f_41583_);
            } catch (ChainCraftingPlanner.Failure failure) { JOBS.remove(job.player.m_20148_()); job.menu.m_38946_(); job.status(false, failure.reason, failure.missing); }
            catch (RuntimeException exception) { ChainCraftingPlanner.Failure failure = ChainCraftingPlanner.unexpected(exception, job.target); JOBS.remove(job.player.m_20148_()); job.menu.m_38946_(); job.status(false, failure.reason, failure.missing); }
        }
        long previewDeadline = Math.min(deadline, System.nanoTime() + 500_000L);
        for (Map.Entry<UUID, PreviewJob> entry : List.copyOf(PREVIEW_JOBS.entrySet())) {
            if (System.nanoTime() >= previewDeadline) break;
            // The job is removed and, if unfinished, put back, which moves it to the end so queued
            // previews take turns.
            PreviewJob job = entry.getValue(); PREVIEW_JOBS.remove(entry.getKey());
            if (!job.advance(ChainCraftingWorkBudget.slice(previewDeadline))) PREVIEW_JOBS.put(entry.getKey(), job);
        }
        // Candidate work runs only if the earlier loops left time before the overall deadline.
        if (System.nanoTime() < deadline) candidateTick(ChainCraftingWorkBudget.slice(deadline));
    }

    /**
     * Drops all per-player state. A running job is removed without a status report.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        JOBS.remove(event.getEntity().m_20148_());
        EXECUTION_PLANS.remove(event.getEntity().m_20148_());
        REQUEST_TIMES.remove(event.getEntity().m_20148_());
        PREVIEW_TIMES.remove(event.getEntity().m_20148_());
        PREVIEWS.remove(event.getEntity().m_20148_());
        PREVIEW_JOBS.remove(event.getEntity().m_20148_());
        TREES.remove(event.getEntity().m_20148_());
        CANDIDATES.remove(event.getEntity().m_20148_());
        EXECUTIONS.remove(event.getEntity().m_20148_());
    }
    /**
     * Clears all static state, the recipe index and the work budget, so nothing carries over to
     * the next server start in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        JOBS.clear();
        EXECUTIONS.clear();
        EXECUTION_PLANS.clear();
        REQUEST_TIMES.clear();
        PREVIEW_TIMES.clear();
        PREVIEWS.clear();
        PREVIEW_JOBS.clear();
        TREES.clear();
        CANDIDATES.clear();
        ChainCraftingRecipeIndex.clear();
        ChainCraftingWorkBudget.clear();
    }

    /**
     * Recipe matching can depend on tags, so the index is rebuilt after a tag update. The
     * resulting new index instance makes identity checks against older previews and jobs fail.
     */
    @SubscribeEvent
    public static void tags(TagsUpdatedEvent event) { ChainCraftingRecipeIndex.clear(); }

    /**
     * One crafting job. It plans first (planning task, with an optional native probe on the first
     * plan), then runs the planned steps in batches under the tick deadline. expected and
     * executionStock track the inventory it predicts, and fill tracks the current grid layout.
     */
    private static final class Job {
        final ServerPlayer player;
        final AbstractContainerMenu menu;
        final ChainCraftingContext context;
        final Level level;
        final ItemStack target;
        /**
         * Holds the absolute goal computed in request, not the raw requested total.
         */
        final int total;
        final ChainCraftingPlan.Options options;
        /**
         * When above 0, the job crafts this many more items and measures progress with made. When
         * 0, it runs until the count reaches total.
         */
        final int additional;
        final Consumer<Status> report;
        Deque<ChainCraftingPlanner.Step> steps;
        /**
         * Copies of the inventory at plan time. The first step of each advance replans if the live
         * inventory no longer matches.
         */
        List<ItemStack> expected;
        ChainCraftingPlanner.Stock executionStock;
        ChainCraftingFill fill;
        ChainCraftingRecipeIndex executionIndex;
        /**
         * Non-null while an incremental planning task is running. advance finishes planning before
         * executing any step.
         */
        ChainCraftingPlanner.PlanTask planning;
        NativeCraftingTree.InspectionTask nativeProbe;
        ChainCraftingRecipeIndex planningIndex;
        int planningGoal;
        int planningHintRevision;
        ChainCraftingSnapshot planningSnapshot;
        /**
         * True until the first plan completes. It delays grid recovery and limits the native probe
         * to the first plan.
         */
        boolean initial = true;
        /**
         * Set by request and cleared by the first plan call, so a retained plan can only seed the
         * first plan.
         */
        ExecutionPreview prepared;
        int batches;
        int ticks;
        int made;
        int plans;
        int reusedPreviews;
        long planningNanos;
        long executionNanos;
        long peakTickNanos;

        Job(ServerPlayer player, ChainCraftingContext context, ItemStack target, int total, ChainCraftingPlan.Options options, int additional, Consumer<Status> report) {
            this.player = player;
            this.context = context;
            menu = context.menu;
            level = player.m_9236_();
            this.target = target;
            this.total = total;
            this.options = options;
            this.additional = additional;
            this.report = report;
        }

        /**
         * Starts a new plan and resets the fill and the stock forecast. It reuses a matching
         * cached preview plan or retained plan when possible, and otherwise starts an incremental
         * planning task together with the snapshot and revisions used to detect changes.
         */
        void plan(List<ItemStack> inventory) {
            executionStock = null;
            fill = null;
            long started = System.nanoTime();
            plans++;
            try {
            // In add mode the goal is the current count plus what is still owed. For example, 10
            // on hand, additional 8 and made 3 give 10 + 5 = 15.
            long goal = additional == 0 ? total : (long) context.inventory.stock(inventory).count(
                    stack -> ItemStack.m_150942_(stack, target)) + Math.max(0, additional - made);
            if (goal > Integer.MAX_VALUE) throw new ChainCraftingPlanner.Failure("quantity", target);
            ChainCraftingRecipeIndex index = ChainCraftingRecipeIndex.live(level);
            executionIndex = index;
            Preview previous = ChainCraftingService.cached(player, context, index, target,
                    (int) goal, false, options);
            var prepared = this.prepared;
            // Cleared before the comparison, so a retained plan is tried at most once even when it
            // does not match.
            this.prepared = null;
            var result = previous != null && previous.result().plan() != null ? previous.result().plan()
                    : prepared != null && prepared.level() == level && prepared.index() == index &&
                            prepared.goal() == goal && prepared.options().equals(options) &&
                            ItemStack.m_150942_(prepared.target(), target) &&
                            prepared.snapshot().matches(context) ? prepared.plan() : null;
            if (result != null) reusedPreviews++;
            else {
                planning = new ChainCraftingPlanner(level, index, options).withPlayer(player)
                        .task(inventory, target, (int) goal, context.inventory.rules());
                planningIndex = index;
                planningSnapshot = ChainCraftingSnapshot.capture(context);
                planningGoal = (int) goal;
                planningHintRevision = index.hintRevision();
                if (initial) {
                    nativeProbe = NativeCraftingTree.inspection(level, index, target, options,
                            NativeCraftingTree.physical(planningSnapshot));
                }
            }
            // Steps are set here only for a reused plan. For a planning task, advance sets them
            // after the task finishes.
            if (result != null) steps = new ArrayDeque<>(result.steps());
            // Copies each stack, so later changes to the live inventory cannot alter this
            // reference list.
            expected = inventory.stream().map(ItemStack::m_41777_).toList();
            } finally { planningNanos += System.nanoTime() - started; }
        }

        ExecutionStats stats() { return new ExecutionStats(plans, reusedPreviews, batches,
            planningNanos, executionNanos, peakTickNanos); }

        /**
         * Counts the target in the inventory, plus matching stacks in the crafting grid.
         */
        int count() { return countGrid(context.inventory.count(stack -> ItemStack.m_150942_(stack, target))); }

        int count(List<ItemStack> inventory) { return countGrid(ChainCraftingPlanner.count(inventory,
                context.inventory.rules(), stack -> ItemStack.m_150942_(stack, target))); }

        /**
         * Adds the grid slots holding the target to the inventory count and caps the sum at
         * Integer.MAX_VALUE.
         */
        private int countGrid(long count) {
            for (Slot slot : context.grid) if (ItemStack.m_150942_(slot.m_7993_(), target)) count += slot.m_7993_().m_41613_();
            return (int) Math.min(Integer.MAX_VALUE, count);
        }

        boolean complete(int have) { return additional > 0 ? made >= additional : have >= total; }
        void recordProgress(int before, int after) { made += after - before; }

        /**
         * When the job stops, its stats are stored and a summary is logged if planning took at
         * least 50 ms, one tick took at least 10 ms, or it replanned. In add mode have is made
         * floored at 0, and otherwise it is a fresh count.
         */
        void status(boolean active, String reason, ItemStack detail) {
            if (!active) {
                EXECUTIONS.put(player.m_20148_(), stats());
                if (planningNanos >= 50_000_000L || peakTickNanos >= 10_000_000L || plans > 1)
                    LoggerFactory.getLogger(ChainCraftingService.class).info(
                            "Chain execution: target={}, reason={}, batches={}, plans={}, previewReuses={}, planningMs={}, executionMs={}, peakTickMs={}",
                            BuiltInRegistries.f_257033_.m_7981_(target.m_41720_()), reason, batches, plans,
                            reusedPreviews, planningNanos / 1_000_000.0, executionNanos / 1_000_000.0,
                            peakTickNanos / 1_000_000.0);
            }
            report.accept(new Status(active, reason, additional > 0 ? Math.max(0, made) : count(),
                    additional > 0 ? additional : total, batches, detail.m_41777_())); }

        /**
         * Deposits each grid slot passing m_6657_ back into the inventory and leaves any remainder
         * in the slot. The first remainder that does not fit throws "space", and slots already
         * processed stay emptied.
         */
        void recoverGrid() {
            for (Slot slot : context.grid) {
                if (!slot.m_6657_()) continue;
                ItemStack remaining = context.inventory.deposit(slot.m_7993_());
                slot.m_5852_(remaining);
                if (!remaining.m_41619_()) throw new ChainCraftingPlanner.Failure("space", remaining);
            }
        }

        /**
         * Returns true when the job is done, including after a native handoff. Each call either
         * advances planning or executes steps, and Failures thrown here end the job in tick.
         */
        boolean advance(long deadline) {
            // Execution never starts or continues while the menu's m_142621_ stack holds an item.
            if (!menu.m_142621_().m_41619_()) throw new ChainCraftingPlanner.Failure("cursor", ItemStack.f_41583_);
            if (planning != null) {
                // A replaced index or a changed hint revision restarts planning at once. The
                // snapshot comparison runs only when the tick counter is a multiple of 4.
                if (planningIndex != ChainCraftingRecipeIndex.live(level) || planningHintRevision != planningIndex.hintRevision() ||
                        ((ticks % 4) == 0 && !planningSnapshot.matches(context))) {
                // In add mode the replan asks for the remaining amount, at least 1. For example,
                // with additional 8 and made 8 it still asks for 1. Otherwise it asks for total.
                planning = null; plan(ChainCraftingAnalysis.input(context, target,
                    additional > 0 ? Math.max(1, additional - made) : total, additional > 0).inventory()); return false; }
                long started = System.nanoTime();
                // The native probe is finished before the planning task advances. If it produced a
                // tree, the job hands over to the native executor with the same callback.
                if (nativeProbe != null) {
                    if (!nativeProbe.advance(deadline)) return false;
                    NativeCraftingTree tree = nativeProbe.result;
                    nativeProbe = null;
                    if (!planningSnapshot.matches(context)) {
                        planning = null;
                        plan(ChainCraftingAnalysis.input(context, target,
                                additional > 0 ? Math.max(1, additional - made) : total, additional > 0).inventory());
                        return false;
                    }
                    if (tree != null) {
                        // Hand the job over to the native tree execution
                        JOBS.remove(player.m_20148_(), this);
                        ChainCraftingNative.tree(player, context, tree, planningGoal,
                                NativeCraftingTree.physical(planningSnapshot), additional, false, 0, report);
                        return true;
                    }
                }
                boolean finished;
                try {
                    finished = planning.advance(deadline);
                } finally {
                    planningNanos += System.nanoTime() - started;
                }
                if (!finished) return false;
                if (!planningSnapshot.matches(context)) {
                    planning = null;
                    plan(ChainCraftingAnalysis.input(context, target,
                                    additional > 0 ? Math.max(1, additional - made) : total,
                                    additional > 0).inventory());
                    return false;
                }
                // A planning failure is thrown only after the snapshot check, so inventory changes
                // lead to a replan rather than an error.
                if (planning.failure() != null) throw planning.failure();
                steps = new ArrayDeque<>(planning.result().steps());
                planning = null;
                // On the first plan the grid is emptied only now, after planning has succeeded.
                if (initial) { recoverGrid(); menu.m_38946_(); initial = false; }
                // Returns false so step execution begins on a later tick.
                return false;
            }
            // Without a fill the grid must be empty, and with one it must still hold exactly the
            // fill's layout. Anything else means outside changes and fails with "changed".
            if (fill == null) {
                for (Slot slot : context.grid) if (slot.m_6657_()) throw new ChainCraftingPlanner.Failure("changed", ItemStack.f_41583_);
            } else if (!fill.matches(context.grid)) throw new ChainCraftingPlanner.Failure("changed", ItemStack.f_41583_);
            // With no steps left, the grid is cleared and the real inventory is counted. The job
            // finishes if the goal is met and replans otherwise.
            if (steps.isEmpty()) {
                finishFill();
                List<ItemStack> actual = context.inventory.snapshot();
                if (complete(count(actual))) return true;
                plan(actual);
                return false;
            }
            // A one-element array lets the lambda record that the per-call checks ran. They run
            // once, before the first step of this advance.
            boolean[] initialized = {false};
            int startedBatches = batches;
            try {
                ChainCraftingBatch.Progress progress = ChainCraftingBatch.execute(steps, deadline, System::nanoTime, step -> {
                    if (!initialized[0]) {
                        // The live inventory differs from the plan's expectation, so execution
                        // stops for a replan.
                        if (!context.inventory.matches(expected)) { replan(); return ChainCraftingBatch.Progress.REPLAN; }
                        if (complete(count(expected))) { finishFill(); return ChainCraftingBatch.Progress.COMPLETE; }
                        // The stock forecast is built lazily and expected then points at its view,
                        // so later comparisons use the forecast.
                        if (executionStock == null) { executionStock = context.inventory.stock(expected); expected = executionStock.view(); }
                        initialized[0] = true;
                    }
                    return apply(step, executionStock, startedBatches); });
                return progress == ChainCraftingBatch.Progress.COMPLETE;
            } finally { menu.m_38946_(); }
        }

        /**
         * Executes one step. It checks validity and the recipe, prepares and places a grid fill if
         * none is active, checks tool wear and predictions, takes the output and deposits it, then
         * reconciles grid and stock. It returns CONTINUE, COMPLETE, REPLAN or DEFER.
         */
        private ChainCraftingBatch.Progress apply(ChainCraftingPlanner.Step step, ChainCraftingPlanner.Stock forecast, int startedBatches) {
            if (player.m_213877_() || !player.m_6084_() || player.m_9236_() != level || !context.valid(player) || JOBS.get(player.m_20148_()) != this) throw new ChainCraftingPlanner.Failure("cancelled", ItemStack.f_41583_);
            if (!menu.m_142621_().m_41619_()) throw new ChainCraftingPlanner.Failure("cursor", ItemStack.f_41583_);
            if (executionIndex != ChainCraftingRecipeIndex.live(level)) { replan(); return ChainCraftingBatch.Progress.REPLAN; }
            CraftingRecipe recipe = recipe(step);
            // When game rule GameRules.f_46151_ is on, a recipe that is not m_5598_ must be
            // present in the player's m_8952_, or the job fails with "unsupported".
            if (level.m_46469_().m_46207_(GameRules.f_46151_) && !recipe.m_5598_() &&
                    !player.m_8952_().m_12709_(recipe)) throw new ChainCraftingPlanner.Failure("unsupported", step.output());
            if (fill == null) {
                List<ItemStack> inputs = inputs(step, recipe, forecast);
                if (inputs == null) { replan(); return ChainCraftingBatch.Progress.REPLAN; }
                try {
                    // The first fill attempt also takes the remaining steps into account. If the
                    // recipe does not match that grid or gives a different output, a fill for this
                    // step alone is tried.
                    fill = ChainCraftingFill.prepare(step, inputs, steps, context.grid, forecast);
                    TransientCraftingContainer contents = ChainCraftingPlanner.grid(fill.grid);
                    if (!recipe.m_5818_(contents, level) || !ItemStack.m_41728_(recipe.m_5874_(contents, level.m_9598_()), step.output())) {
                        // Fall back to a fill that ignores the following steps
                        fill = ChainCraftingFill.prepare(step, inputs, new ArrayDeque<>(), context.grid, forecast);
                        contents = ChainCraftingPlanner.grid(fill.grid);
                        if (!recipe.m_5818_(contents, level) || !ItemStack.m_41728_(recipe.m_5874_(contents, level.m_9598_()), step.output())) throw new ChainCraftingPlanner.Failure("changed", step.output());
                    }
                    // The grid items are taken out of the forecast, and there must be room for the
                    // output plus the next grid, or the step fails.
                    for (ItemStack item : fill.grid) if (!forecast.removeAcross(item)) throw new ChainCraftingPlanner.Failure("changed", item);
                    if (!forecast.canAddAll(combine(step.output(), fill.after(step)))) throw new ChainCraftingPlanner.Failure("space", step.output());
                } catch (ChainCraftingPlanner.Failure failure) {
                    fill = null;
                    // If this advance already crafted a batch, the failure is postponed: the
                    // forecast is reset from the real inventory and DEFER is returned. Only a
                    // failure on the first batch of the call is thrown.
                    if (batches != startedBatches && context.valid(player)) { forecast.restore(context.inventory.snapshot()); return ChainCraftingBatch.Progress.DEFER; }
                    throw failure;
                }
                // Places the items slot by slot and checks before each slot that the job is still
                // current, so a cancel stops placement part-way.
                for (int i = 0; i < 9; i++) {
                    if (fill.grid.get(i).m_41619_()) continue;
                    if (!context.valid(player) || JOBS.get(player.m_20148_()) != this) throw new ChainCraftingPlanner.Failure("cancelled", ItemStack.f_41583_);
                    context.inventory.fill(context.grid.get(i), fill.grid.get(i));
                }
                // The grid must now show the fill and the inventory must agree with the forecast,
                // or the step fails with "changed".
                if (!fill.matches(context.grid) || !context.inventory.reconcile(forecast))
                    throw new ChainCraftingPlanner.Failure("changed", step.output());
            }
            for (int i = 0; i < 9; i++) {
                ItemStack actual = fill.grid.get(i), requested = step.grid().get(i);
                // Each slot's item, taken as a single unit, must be wear-compatible with the
                // planned stack. Otherwise the job replans.
                if (!ChainCraftingPlanner.toolWearCompatible(actual.m_255036_(actual.m_41619_() ? 0 : 1), requested)) {
                    replan();
                    return ChainCraftingBatch.Progress.REPLAN;
                }
            }
            boolean terminal = ItemStack.m_150942_(step.output(), target);
            // Progress is counted for every step in add mode, but only for steps that produce the
            // target otherwise.
            boolean trackProgress = additional > 0 || terminal;
            // The count before the craft comes from the forecast view, so it reflects the fill
            // without reading the live inventory.
            int haveBefore = trackProgress ? count(forecast.view()) : 0;
            List<ItemStack> nextGrid = fill.after(step);
            try {
                TransientCraftingContainer contents = ChainCraftingPlanner.grid(fill.grid);
                if (!recipe.m_5818_(contents, level) || !ItemStack.m_41728_(recipe.m_5874_(contents, level.m_9598_()), step.output()))
                    throw new ChainCraftingPlanner.Failure("changed", step.output());
                List<CraftingToolAdapter.Prediction> predictions = CraftingCompatibility.predict(level, player, recipe, contents);
                // Tool outcomes predicted by the compatibility adapters must match what the plan
                // recorded, or the job replans.
                if (!matchesPrediction(step, predictions)) { replan(); return ChainCraftingBatch.Progress.REPLAN; }
                if (!forecast.add(step.output()) || !forecast.canAddAll(nextGrid))
                    throw new ChainCraftingPlanner.Failure("space", step.output());
            } catch (ChainCraftingPlanner.Failure failure) {
                if (batches != startedBatches && context.valid(player)) { forecast.restore(context.inventory.snapshot()); return ChainCraftingBatch.Progress.DEFER; }
                throw failure;
            }
            if (player.m_213877_() || !player.m_6084_() || !context.valid(player) || JOBS.get(player.m_20148_()) != this) throw new ChainCraftingPlanner.Failure("cancelled", ItemStack.f_41583_);
            // The take is given a check on the output and a check that this job is still current.
            // Any result other than the planned output fails with "changed".
            ItemStack output = context.take(recipe, result -> ItemStack.m_41728_(result, step.output()), () -> JOBS.get(player.m_20148_()) == this);
            if (!ItemStack.m_41728_(output, step.output()))
                throw new ChainCraftingPlanner.Failure("changed", output);
            // Counted right after a successful take, before depositing. The DEFER checks compare
            // against this counter.
            batches++;
            if (!context.valid(player) || JOBS.get(player.m_20148_()) != this) throw new ChainCraftingPlanner.Failure("cancelled", output);
            ItemStack remainingOutput = context.inventory.deposit(output);
            menu.m_142503_(remainingOutput);
            if (!remainingOutput.m_41619_()) throw new ChainCraftingPlanner.Failure("space", remainingOutput);
            // If the stock matches the forecast, the forecast view is counted. Otherwise the real
            // inventory snapshot is counted.
            boolean expectedGrid = fill.reconcile(context.grid, nextGrid);
            boolean expectedStock = context.inventory.reconcile(forecast);
            List<ItemStack> actual = expectedStock ? forecast.view() : context.inventory.snapshot();
            int haveAfter = trackProgress ? count(actual) : 0;
            // A target-producing step that does not raise the count fails with "changed" rather
            // than looping.
            if (terminal && haveAfter <= haveBefore) throw new ChainCraftingPlanner.Failure("changed", output);
            if (trackProgress) recordProgress(haveBefore, haveAfter);
            if (terminal && complete(haveAfter)) {
                finishFill();
                return ChainCraftingBatch.Progress.COMPLETE;
            }
            // The grid or stock differs from the prediction, so the job replans. A completed goal
            // was already handled above.
            if (!expectedGrid || !expectedStock) {
                replan();
                return ChainCraftingBatch.Progress.REPLAN;
            }
            // With nothing left to craft from the current fill, leftovers go back to the inventory
            // and the stock is rebuilt.
            if (fill.remaining == 0) finishFill();
            return ChainCraftingBatch.Progress.CONTINUE;
        }

        /**
         * Builds the output followed by the next grid, for the single space check before filling.
         */
        private static List<ItemStack> combine(ItemStack output, List<ItemStack> grid) {
            List<ItemStack> items = new ArrayList<>(grid.size() + 1);
            items.add(output);
            items.addAll(grid);
            return items;
        }

        /**
         * Returns leftover grid items to the inventory and rebuilds the stock forecast and
         * expected list from the real inventory. It does nothing when there is no fill, and only
         * drops the fill when the grid is already empty.
         */
        private void finishFill() {
            if (fill == null) return;
            if (context.grid.stream().noneMatch(Slot::m_6657_)) { fill = null; return; }
            recoverGrid();
            fill = null;
            executionStock = context.inventory.stock(context.inventory.snapshot());
            expected = executionStock.view();
        }

        /**
         * Clears the grid first, so the new plan sees every item in the inventory.
         */
        private void replan() {
            finishFill();
            plan(context.inventory.snapshot());
        }

        /**
         * Resolves the step's recipe id against the level's recipe manager. A recipe that has
         * disappeared fails the step with "changed".
         */
        private CraftingRecipe recipe(ChainCraftingPlanner.Step step) {
            CraftingRecipe recipe = ChainCraftingRecipeIndex.find(level.m_7465_(), step.recipe());
            if (recipe != null) return recipe;
            throw new ChainCraftingPlanner.Failure("changed", step.output());
        }

        /**
         * Returns the planned grid unless a tool in it is no longer present with enough count. In
         * that case it asks the stock for a compatible grid and keeps it only if the recipe still
         * gives the planned output, returning null otherwise.
         */
        private List<ItemStack> inputs(ChainCraftingPlanner.Step step, CraftingRecipe recipe,
                                       ChainCraftingPlanner.Stock stock) {
            List<ItemStack> inventory = stock.view();
            // Rebind tools when the exact planned tool stack is no longer in the inventory
            boolean rebind = step.grid().stream().anyMatch(requested ->
                    CraftingCompatibility.isTool(requested) && inventory.stream().noneMatch(item ->
                            item.m_41613_() >= requested.m_41613_() && ItemStack.m_150942_(item, requested)));
            if (!rebind) return step.grid();
            List<ItemStack> supplied = stock.compatibleGrid(step.grid());
            if (supplied == null) return null;
            TransientCraftingContainer grid = ChainCraftingPlanner.grid(supplied);
            return recipe.m_5818_(grid, level) && ItemStack.m_41728_(recipe.m_5874_(grid, level.m_9598_()), step.output()) ? supplied : null;
        }
    }

    /**
     * Compares predicted tool uses slot by slot with the plan. Sizes and rules must match, and a
     * positive planned capacity must not drop: planned 5 against predicted 3 fails, as does a
     * negative prediction, while a planned capacity of 0 is ignored. Each remainder must also be
     * wear-compatible.
     */
    static boolean matchesPrediction(ChainCraftingPlanner.Step step, List<CraftingToolAdapter.Prediction> predictions) {
        if (predictions.size() != step.uses().size()) return false;
        for (int slot = 0; slot < predictions.size(); slot++) {
            CraftingToolAdapter.Prediction current = predictions.get(slot);
            CraftingToolAdapter.Use planned = step.uses().get(slot);
            boolean worseCapacity = planned.capacity() > 0 &&
                    (current.use().capacity() < 0 || current.use().capacity() < planned.capacity());
            if (!current.use().rule().equals(planned.rule()) || worseCapacity ||
                    !ChainCraftingPlanner.toolWearCompatible(current.remainder(), step.remaining().get(slot))) return false;
        }
        return true;
    }
}
