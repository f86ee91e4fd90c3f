/*
 * Builds a tree of crafting-recipe nodes for one target item, then uses it to pick the next craft,
 * simulate a full plan, check a reported plan and drive a live crafting run. A BuildTask grows the
 * tree depth-first from the root. It turns a recipe route that repeats on the current path into a
 * seed leaf, then runs cycle over every node to fill the per-node seed and growth arrays. next and
 * resolve walk down from the root to the first node whose grid can be bound from held materials,
 * with a Counts object caching per-node holdings for that one walk. BudgetTask repeats this walk
 * against a simulated stock to record steps and shortages before measuring materials, while
 * Execution repeats it against the live menu, one craft per call. The player set through
 * withPlayer feeds the protection filter and the tool predictions, and changing it drops the
 * cached budget.
 */
package org.galrora.chaincrafting.common.crafting;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.galrora.chaincrafting.api.CraftingToolAdapter;

final class NativeCraftingTree {

    /**
     * READY is a BudgetTask's starting reason and is replaced by the first cause passed to reject;
     * PENDING is the row state given to nodes that have a recipe or count as tools.
     */
    static final String READY = "native_chain";
    static final String PENDING = "native_pending";

    final Level level;
    final ChainCraftingRecipeIndex index;
    final ChainCraftingPlan.Options options;
    final List<Node> nodes = new ArrayList<>();
    final Node root;
    /**
     * Set during the build when any chosen recipe owns its remainders or any sampled input has a
     * crafting remainder or a positive m_41776_ value; InspectionTask keeps a tree only when this
     * is set.
     */
    boolean contingent;

    /**
     * Per-cell stock entries mapped through m_41777_, in the caller's order; the sampling phase
     * scans them for grid samples.
     */
    private final List<ItemStack> examples;
    /**
     * Options choices whose key starts with "item/", sorted by key so that choose tries them in a
     * fixed order.
     */
    private final List<Map.Entry<String, ResourceLocation>> itemChoices;
    /**
     * Both arrays are indexed by node id and stay null until the build has no frames left (or
     * until layout fills them), so seed and growing may only run after that point.
     */
    private int[] seedRequirements;
    /**
     * True at a seed node's id when one trip around its cycle yields more than it uses, as worked
     * out in cycle.
     */
    private boolean[] growingCycles;
    /**
     * Together with exampleOrder, keeps the first stock cell of each item, so the sampling phase
     * prefers items that sit earlier in the stock.
     */
    private final Map<Item, ItemStack> firstExamples = new IdentityHashMap<>();
    private final Map<Item, Integer> exampleOrder = new IdentityHashMap<>();
    /**
     * Item choices grouped by the item their recipe outputs; unknownChoices holds the choices
     * whose recipe is missing, whose output is flagged by m_41619_, or which CraftingCompatibility
     * treats as dynamic, and choose considers those for every node.
     */
    private final Map<Item, List<Map.Entry<String, ResourceLocation>>> choicesByItem = new IdentityHashMap<>();
    private final List<Map.Entry<String, ResourceLocation>> unknownChoices = new ArrayList<>();
    /**
     * Cached simulation that budget reuses while the goal and the stock stay equal; set to null
     * whenever the crafting player changes.
     */
    private BudgetTask budget;
    private Player craftingPlayer;

    /**
     * Returns this tree for chaining; the cached budget is dropped only when a different player
     * object is passed, because Counts and predictions read craftingPlayer.
     */
    NativeCraftingTree withPlayer(Player player) {
        if (craftingPlayer != player) {
            craftingPlayer = player;
            budget = null;
        }

        return this;
    }

    /**
     * Builds the whole tree at once by calling advance with Long.MAX_VALUE until it reports
     * finished; any Failure from create, such as "complex", reaches the caller.
     */
    NativeCraftingTree(
        Level level,
        ChainCraftingRecipeIndex index,
        ItemStack target,
        ChainCraftingPlan.Options options,
        List<ItemStack> available
    ) {
        this(level, index, target, options, available, false);
        var build = new BuildTask(this);

        while (!build.advance(Long.MAX_VALUE))
            ;
    }

    /**
     * Prepares the lookups and the root node only; callers that pass through here drive a
     * BuildTask themselves, either a step at a time (InspectionTask) or not at all (layout).
     */
    private NativeCraftingTree(
        Level level,
        ChainCraftingRecipeIndex index,
        ItemStack target,
        ChainCraftingPlan.Options options,
        List<ItemStack> available,
        boolean deferred
    ) {
        this.level = level;
        // The index is narrowed to the available stacks, each tagged as a player slot, so later
        // grid and candidate lookups work against this stock.
        this.index = index.forInputs(
            available,
            Collections.nCopies(available.size(), ChainCraftingPlanner.PLAYER_SLOT)
        );
        this.options = options;
        this.examples = available.stream().map(ItemStack::m_41777_).toList();

        // putIfAbsent keeps the earliest cell for each item; with sticks in cells 0 and 2 and
        // planks in cell 1, sticks map to cell 0 and planks to cell 1.
        for (int cell = 0; cell < this.examples.size(); cell++)
            if (!this.examples.get(cell)
                .m_41619_()) {
                this.firstExamples.putIfAbsent(
                    this.examples.get(cell)
                        .m_41720_(),
                    this.examples.get(cell));
                this.exampleOrder.putIfAbsent(
                    this.examples.get(cell)
                        .m_41720_(),
                    cell);
            }

        this.itemChoices = options.choices()
            .entrySet()
            .stream()
            .filter(entry -> entry.getKey()
                .startsWith("item/"))
            .sorted(Map.Entry.comparingByKey())
            .toList();

        // A choice whose recipe is missing, has an output flagged by m_41619_, or is dynamic has
        // no fixed output item, so it cannot be filed under one item and goes into unknownChoices.
        for (var entry : this.itemChoices) {
            CraftingRecipe recipe = index.nativeRecipe(entry.getValue());
            ItemStack output = recipe == null ? ItemStack.f_41583_ : recipe.m_8043_(level.m_9598_());

            if (output.m_41619_() || CraftingCompatibility.dynamic(recipe) != null)
                this.unknownChoices.add(entry);
            else
                this.choicesByItem.computeIfAbsent(output.m_41720_(), ignored -> new ArrayList<>())
                    .add(entry);
        }

        // The root is always node 0, with parent -1, slot -1, key "root", minimum 1 and depth 0;
        // rows, valid and Counts rely on this.
        this.root = create(-1, -1, "root", target, null, 1, 0);
    }

    // Marks the seed as growing when one pass around the cycle yields more than it consumes.
    private void cycle(Node descendant) {
        // Only seed leaves take part; each one raises its seed's requirement to the largest
        // minimum seen among nodes that repeat the seed's route.
        if (descendant.seed == null) return;

        var seed = descendant.seed;
        this.seedRequirements[seed.id] = Math.max(this.seedRequirements[seed.id], descendant.minimum);
        BigInteger numerator = BigInteger.ONE;
        BigInteger denominator = BigInteger.ONE;
        int depth = 0;
        Node parent;

        // Walks up at most 33 parents, multiplying each parent's output into the numerator and
        // each child's minimum into the denominator, using BigInteger so long chains cannot
        // overflow. Example: a leaf with minimum 2 under A (output 1), under the seed (output 4),
        // gives 1/2 and then 4/2, and 4 > 2 marks the seed as growing.
        for (
            Node current = descendant;
            depth < 33 && current.parent >= 0;
            current = parent, depth++
        ) {
            parent = nodes.get(current.parent);
            numerator = numerator.multiply(BigInteger.valueOf(parent.output));
            denominator = denominator.multiply(BigInteger.valueOf(current.minimum));

            if (parent == seed) {
                this.growingCycles[seed.id] |= numerator.compareTo(denominator) > 0;

                break;
            }
        }
    }

    /**
     * Node ids equal their position in nodes, so a parent always has a smaller id than its
     * children. Throws Failure "complex" past depth 32, at MAX_NODES, or when the target is
     * flagged by m_41619_.
     */
    private Node create(
        int parent,
        int slot,
        String key,
        ItemStack target,
        Ingredient demand,
        int minimum,
        int depth
    ) {
        if (depth > 32 || nodes.size() >= ChainCraftingPlan.MAX_NODES || target.m_41619_())
            throw new ChainCraftingPlanner.Failure("complex", target);

        var node = new Node(nodes.size(), parent, slot, key, target, demand, minimum);
        nodes.add(node);

        return node;
    }

    /**
     * A node stands for one ingredient group in its parent's grid; children are keyed by grid
     * slot, and slots that share a signature point at the same child. A node with a seed repeats
     * an ancestor's route and never gets a recipe. minimum is the number used per parent craft,
     * and output is the number made per craft of this node's recipe.
     */
    static final class Node {

        final int id;
        final int parent;
        final int slot;
        final String key;
        final Ingredient demand;
        final int minimum;
        ItemStack item;
        CraftingRecipe recipe;
        List<Ingredient> grid = List.of();
        List<ItemStack> sample = List.of();
        final Map<Integer, Node> children = new LinkedHashMap<>();
        Node seed;
        String problem = "";
        int output = 1;

        Node(int id, int parent, int slot, String key, ItemStack item, Ingredient demand, int minimum) {
            this.id = id;
            this.parent = parent;
            this.slot = slot;
            this.key = key;
            this.item = item.m_255036_(1);
            this.demand = demand;
            this.minimum = minimum;
        }

        /**
         * With no demand (the root), a stack matches through matchesOutput against item; otherwise
         * the demand ingredient decides, and Ingredient subclasses are given m_41777_ of the stack
         * rather than the stack itself.
         */
        boolean accepts(ItemStack stack) {
            return this.demand == null ? ChainCraftingNative.matchesOutput(this.item, stack)
                : this.demand.test(this.demand.getClass() == Ingredient.class ? stack : stack.m_41777_());
        }

        /**
         * Decides whether a leaf with no recipe fails as "tool" rather than "materials", and is
         * reported in rows as the tool flag.
         */
        boolean tool() {
            return !this.item.m_41619_() && (this.item.hasCraftingRemainingItem() || this.item.m_41776_() > 0);
        }
    }

    /**
     * retryParent and retryChild are -1 except when resolve descended into an already crafted
     * child to get around rejected layouts; Execution then records that child as expanded under
     * the parent.
     */
    record Next(Node node, List<ItemStack> grid, int retryParent, int retryChild) {

        Next(Node node, List<ItemStack> grid) {
            this(node, grid, -1, -1);
        }
    }

    /**
     * Iterative depth-first build with an explicit frame stack, so work can stop at any deadline
     * and resume later. path holds the routes of nodes whose frames are still open, so a route
     * found there belongs to an ancestor.
     */
    private static final class BuildTask {

        final NativeCraftingTree tree;
        final Deque<Frame> frames = new ArrayDeque<>();
        final Map<String, Node> path = new HashMap<>();
        int cycle;
        boolean finished;

        BuildTask(NativeCraftingTree tree) {
            this.tree = tree;
            this.frames.push(new Frame(tree.root, 0));
        }

        /**
         * Runs one step per loop turn until finished or past the deadline. Once no frames are
         * left, the seed arrays are sized to the final node count, and cycle then runs on one node
         * per turn so a deadline can still interrupt it.
         */
        boolean advance(long deadline) {
            while (!this.finished && System.nanoTime() < deadline)
                if (!this.frames.isEmpty()) step(this.frames.peek());
                else {
                    if (this.tree.seedRequirements == null) {
                        this.tree.seedRequirements = new int[this.tree.nodes.size()];
                        this.tree.growingCycles = new boolean[this.tree.nodes.size()];
                    }

                    if (this.cycle < this.tree.nodes.size()) this.tree.cycle(this.tree.nodes.get(this.cycle++));
                    else this.finished = true;
                }

            return this.finished;
        }

        /**
         * Phase 0 picks and checks a recipe, phase 1 picks one sample per grid cell, and phase 2
         * creates or links one child per cell; every early return that pops the frame leaves the
         * node as a leaf.
         */
        private void step(Frame frame) {
            Node node = frame.node;

            if (frame.phase == 0) {
                // Nodes the options mark as supplied become leaves with no problem, so resolve
                // later treats them as missing materials or tools.
                if (this.tree.options.supplied(node.key, node.item)) {
                    this.frames.pop();

                    return;
                }

                // The node's own key takes priority over the item choice for its current item.
                ResourceLocation selected = this.tree.options.choices()
                    .getOrDefault(
                        node.key,
                        this.tree.options.choices()
                            .get(ChainCraftingPlan.itemChoice(node.item)));
                CraftingRecipe recipe = selected == null ? this.tree.choose(node) : this.tree.recipe(selected, node);

                // The blocked check reads only the selected id, so a blocked choice is reported as
                // "blocked" even when a recipe was found for it.
                if (selected != null && this.tree.options.blocked()
                    .contains(selected)) {
                    node.problem = "blocked";
                    this.frames.pop();

                    return;
                } else if (selected != null && recipe == null) {
                    node.problem = "route_missing";
                    this.frames.pop();

                    return;
                } else if (recipe == null) {
                    this.frames.pop();

                    return;
                } else {
                    ItemStack output = recipe.m_8043_(this.tree.level.m_9598_());
                    // The output must not be flagged by m_41619_, must pass the node's accepts,
                    // and its m_41613_ value must not exceed m_41741_; otherwise the route counts
                    // as missing.
                    if (output.m_41619_() || !node.accepts(output) || output.m_41613_() > output.m_41741_()) {
                        node.problem = "route_missing";
                        this.frames.pop();

                        return;
                    }

                    // From here on, item is the recipe's output rather than the requested target,
                    // and output keeps the per-craft amount that gain and rows divide by.
                    node.item = output.m_255036_(1);
                    node.output = output.m_41613_();
                    // The same recipe making the same item choice on the current path means a
                    // cycle, so the route joins the recipe id with the item choice key.
                    frame.route = recipe.m_6423_() + "|" + ChainCraftingPlan.itemChoice(node.item);

                    if (this.path.containsKey(frame.route)) {
                        // The node links to the ancestor as its seed and keeps no recipe or grid,
                        // so the build stops descending here.
                        node.seed = this.path.get(frame.route);
                        this.frames.pop();

                        return;
                    }

                    node.recipe = recipe;
                    node.grid = List.copyOf(this.tree.index.grid(recipe));

                    // Only 9-cell grids are handled, and a grid whose every cell is empty is
                    // unsupported too.
                    if (node.grid.size() != 9 || node.grid.stream()
                        .allMatch(Ingredient::m_43947_)) {
                        node.problem = "unsupported";
                        this.frames.pop();

                        return;
                    }

                    frame.phase = 1;
                }
            } else if (frame.phase == 1) if (frame.input == 9) {
                node.sample = List.copyOf(frame.samples);
                this.tree.contingent |=
                    CraftingCompatibility.recipeOwnsRemainders(node.recipe) || frame.samples.stream()
                        .anyMatch(
                            item -> !item.m_41619_() && (item.hasCraftingRemainingItem() || item.m_41776_() > 0));
                // The route is registered only now, so the children created in phase 2 find it as
                // an ancestor route.
                this.path.put(frame.route, node);
                frame.input = 0;
                frame.phase = 2;
            } else {
                // For a plain Ingredient, the alternative whose item sits in the earliest stock
                // cell wins. Example: alternatives oak and birch planks, with birch in cell 3 and
                // oak in cell 5, gives birch.
                Ingredient ingredient = node.grid.get(frame.input);
                ItemStack example = ItemStack.f_41583_;

                if (!ingredient.m_43947_() && ingredient.getClass() == Ingredient.class) {
                    int first = Integer.MAX_VALUE;

                    for (ItemStack option : ingredient.m_43908_()) {
                        int order = this.tree.exampleOrder.getOrDefault(option.m_41720_(), Integer.MAX_VALUE);

                        if (order < first) {
                            first = order;
                            example = this.tree.firstExamples.get(option.m_41720_());
                        }
                    }
                } else if (!ingredient.m_43947_() && frame.cell < this.tree.examples.size()) {
                    ItemStack candidate = this.tree.examples.get(frame.cell++);

                    if (!candidate.m_41619_() && ingredient.test(candidate.m_41777_())) example = candidate;
                    else return;
                }

                // Without a stock sample, the first listed alternative is used; an ingredient with
                // no usable alternative makes the node "unsupported".
                if (!ingredient.m_43947_() && example.m_41619_()) {
                    ItemStack[] alternatives = ingredient.m_43908_();
                    example = alternatives.length == 0 ? ItemStack.f_41583_ : alternatives[0];

                    if (example.m_41619_()) {
                        node.problem = "unsupported";
                        this.frames.pop();

                        return;
                    }
                }

                // Cells flagged by m_41619_ are stored with 0 and the rest with 1; cell resets so
                // the next input's probe starts from the first stock cell.
                frame.samples.add(example.m_255036_(example.m_41619_() ? 0 : 1));
                frame.input++;
                frame.cell = 0;
            }
            else if (frame.input == 9) {
                this.path.remove(frame.route);
                this.frames.pop();

            } else {
                // input is advanced before any return, so empty cells are skipped one call at a
                // time.
                int input = frame.input++;
                Ingredient ingredient = node.grid.get(input);

                if (ingredient.m_43947_()) return;

                var data = this.tree.index.metadata(node.recipe);
                String signature = data.signatures()
                    .get(input);
                // Cells whose metadata signature is the same share one child, and that child's
                // minimum is the combined count for the signature from data.counts().
                Node child = frame.groups.get(signature);

                if (child == null) {
                    // A name-based UUID from the parent key, recipe id and cell index gives the
                    // child a key that stays the same across builds with the same choices.
                    String key = UUID.nameUUIDFromBytes(
                        (node.key + "|" + node.recipe.m_6423_() + "|" + input).getBytes(StandardCharsets.UTF_8))
                        .toString();
                    child = this.tree.create(
                        node.id, input, key, frame.samples.get(input), ingredient, data.counts()
                            .get(signature),
                        frame.depth + 1);
                    frame.groups.put(signature, child);
                    node.children.put(input, child);
                    // Pushing the child means the next calls build its whole subtree before this
                    // frame resumes at its next input.
                    this.frames.push(new Frame(child, frame.depth + 1));
                } else {
                    node.children.put(input, child);
                }
            }
        }

        /**
         * Build state for one node: samples grows to nine entries in phase 1, groups maps
         * signatures to children in phase 2, and route is set in phase 0.
         */
        private static final class Frame {

            final Node node;
            final int depth;
            final List<ItemStack> samples = new ArrayList<>();
            final Map<String, Node> groups = new HashMap<>();
            int phase;
            int input;
            int cell;
            String route;

            Frame(Node node, int depth) {
                this.node = node;
                this.depth = depth;
            }
        }
    }

    /**
     * Builds a tree step by step under deadlines and keeps it only when the build finished, the
     * tree is contingent and the root found a recipe. Any RuntimeException, Failure included, ends
     * the task with a null result.
     */
    static final class InspectionTask {

        final Level level;
        final ChainCraftingRecipeIndex index;
        final ItemStack target;
        final ChainCraftingPlan.Options options;
        final List<ItemStack> stock;
        BuildTask task;
        NativeCraftingTree result;
        boolean finished;

        InspectionTask(
            Level level,
            ChainCraftingRecipeIndex index,
            ItemStack target,
            ChainCraftingPlan.Options options,
            List<ItemStack> stock
        ) {
            this.level = level;
            this.index = index;
            this.target = target;
            this.options = options;
            this.stock = stock;
        }

        boolean advance(long deadline) {
            if (this.finished) return true;
            // A deadline that has already passed returns false before any build work starts.
            if (System.nanoTime() >= deadline) return false;

            try {
                if (this.task == null) this.task = new BuildTask(
                    new NativeCraftingTree(this.level, this.index, this.target, this.options, this.stock, true));
                if (!this.task.advance(deadline)) return false;

                if (this.task.tree.contingent && this.task.tree.root.recipe != null) this.result = this.task.tree;
            } catch (RuntimeException unavailable) {
                this.result = null;
            }

            this.finished = true;

            return true;
        }
    }

    static InspectionTask inspection(
        Level level,
        ChainCraftingRecipeIndex index,
        ItemStack target,
        ChainCraftingPlan.Options options,
        List<ItemStack> stock
    ) {
        return new InspectionTask(level, index, target, options, stock);
    }

    /**
     * Builds a one-level tree around a fixed recipe and grid layout with no recipe search. The
     * root keeps the given recipe, and each filled slot gets a leaf child with key "native/" plus
     * the slot, minimum 1 and that slot's ingredient. The seed arrays are sized directly because
     * no BuildTask runs.
     */
    static NativeCraftingTree layout(
        Level level,
        ChainCraftingRecipeIndex index,
        CraftingRecipe recipe,
        NativeCraftingLayout layout,
        List<ItemStack> stock
    ) {
        var options = new ChainCraftingPlan.Options(List.of(), Map.of(), Set.of("$explicit"));
        var tree = new NativeCraftingTree(level, index, layout.target(), options, stock, true);
        tree.root.recipe = recipe;
        tree.root.grid = NativeCraftingInputs.domains(recipe, layout.grid())
            .ingredients();
        tree.root.sample = layout.grid()
            .stream()
            .map(item -> item.m_255036_(item.m_41619_() ? 0 : 1))
            .toList();
        ItemStack output = recipe.m_8043_(level.m_9598_());
        // A root output flagged by m_41619_ falls back to 1, so the divisions by output in rows
        // stay valid.
        tree.root.output = output.m_41619_() ? 1 : output.m_41613_();

        for (int slot = 0; slot < 9; slot++)
            if (!layout.grid()
                .get(slot)
                .m_41619_()) tree.root.children.put(
                    slot,
                    tree.create(
                        0, slot, "native/" + slot, layout.grid()
                            .get(slot),
                        tree.root.grid.get(slot), 1, 1));

        tree.seedRequirements = new int[tree.nodes.size()];
        tree.growingCycles = new boolean[tree.nodes.size()];

        return tree;
    }

    /**
     * Prefers the index entry bound to the node's item and falls back to the native recipe; either
     * is returned only if the node accepts its output, and otherwise the result is null.
     */
    private CraftingRecipe recipe(ResourceLocation id, Node node) {
        var bound = this.index.recipe(id, node.item);
        if (bound != null && node.accepts(bound.m_8043_(this.level.m_9598_()))) return bound;
        var raw = this.index.nativeRecipe(id);

        return raw != null && node.accepts(raw.m_8043_(this.level.m_9598_())) ? raw : null;
    }

    /**
     * Tries three sources in order: the option routes that are not blocked; then the item choices,
     * accepted only when the choice key equals the item choice of the recipe's real output; and
     * finally, unless options are explicit, index candidates, used only when exactly one is left
     * after the blocked filter.
     */
    private CraftingRecipe choose(Node node) {
        for (ResourceLocation id : this.options.routes())
            if (!this.options.blocked()
                .contains(id)) {
                CraftingRecipe recipe = recipe(id, node);

                if (recipe != null) return recipe;
            }

        var matching = new ArrayList<>(this.unknownChoices);

        // The unknown choices are always tried; the root adds the choices for its item, and a
        // plain demand adds the choices for each distinct alternative item, once per item.
        if (node.demand == null) matching.addAll(
            this.choicesByItem.getOrDefault(
                node.item.m_41720_(), List
                    .of()));
        else if (node.demand.getClass() == Ingredient.class) {
            var included = new HashSet<Item>();

            for (ItemStack item : node.demand.m_43908_())
                if (included.add(item.m_41720_())) matching.addAll(
                    this.choicesByItem.getOrDefault(
                        item.m_41720_(), List
                            .of()));
        } else {
            // For Ingredient subclasses the list is replaced with every item choice, and the
            // output-key check below then decides.
            matching.clear();
            matching.addAll(this.itemChoices);
        }
        matching.sort(Map.Entry.comparingByKey());

        for (var entry : matching) {
            if (this.options.blocked()
                .contains(entry.getValue()))
                continue;

            var selected = recipe(entry.getValue(), node);

            if (selected != null && entry.getKey()
                .equals(
                    ChainCraftingPlan.itemChoice(
                        selected.m_8043_(this.level.m_9598_()))))
                return selected;
        }

        if (this.options.explicit()) return null;

        var alternatives = node.demand == null ? List.of(node.item) : Arrays.asList(node.demand.m_43908_());
        var candidates = this.index.candidates(this.level, node::accepts, alternatives)
            .stream()
            .filter(value -> !this.options.blocked()
                .contains(value.m_6423_()))
            .toList();

        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    /**
     * Adds up the m_41613_ values of the non-empty stacks that match, in a long, and caps the sum
     * at Integer.MAX_VALUE.
     */
    private static int count(List<ItemStack> stock, Predicate<ItemStack> predicate) {
        long count = stock.stream()
            .filter(item -> !item.m_41619_() && predicate.test(item))
            .mapToLong(ItemStack::m_41613_)
            .sum();

        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    int count(List<ItemStack> stock) {
        return count(stock, this.root::accepts);
    }

    /**
     * Holdings per node for a single walk over one stock; values starts at -1 to mean not yet
     * computed. When a player is set, materials is the stock filtered by the protection policy,
     * and it is the very same list when nothing was removed, which get checks by identity.
     */
    private final class Counts {

        final List<ItemStack> stock;
        final List<ItemStack> materials;
        final Map<Item, Long> totals = new IdentityHashMap<>();
        final Map<Item, List<ItemStack>> variants = new IdentityHashMap<>();
        final int[] values = new int[NativeCraftingTree.this.nodes.size()];
        /**
         * Last node resolve visited; when a Failure escapes next, BudgetTask blames this node.
         */
        Node missing;

        Counts(List<ItemStack> stock) {
            this.stock = stock;
            var policy = ChainCraftingProtection.policy(craftingPlayer);
            var allowed = craftingPlayer == null ? stock : stock.stream()
                .filter(policy::allowsSource)
                .toList();
            this.materials = allowed.size() == stock.size() ? stock : allowed;
            Arrays.fill(this.values, -1);

            for (ItemStack item : stock)
                if (!item.m_41619_()) {
                    this.totals.merge(
                        item.m_41720_(), (long) item.m_41613_(),
                        Long::sum);
                    this.variants.computeIfAbsent(item.m_41720_(), ignored -> new ArrayList<>())
                        .add(item);
                }
        }

        List<ItemStack> materials() {
            return this.materials;
        }

        /**
         * Three ways to count: with a filtered stock, every node except the root counts matching
         * entries in materials; plain ingredients sum the per-item totals over their distinct
         * alternatives; anything else counts accepted stacks among the same item's variants for
         * the root, or across the whole stock.
         */
        int get(Node node) {
            int value = this.values[node.id];

            if (value < 0) {
                if (this.materials != this.stock && node != NativeCraftingTree.this.root) value = count(
                    materials(),
                    node::accepts);
                else if (node.demand != null && node.demand.getClass() == Ingredient.class) {
                    long total = 0;
                    var included = new HashSet<Item>();

                    for (ItemStack item : node.demand.m_43908_())
                        if (included.add(item.m_41720_())) total += this.totals
                            .getOrDefault(item.m_41720_(), 0L);
                    value = (int) Math.min(Integer.MAX_VALUE, total);
                } else value = count(
                    node.demand == null ? this.variants.getOrDefault(node.item.m_41720_(), List.of()) : this.stock,
                    node::accepts);
                this.values[node.id] = value;
            }

            return value;
        }
    }

    private int seed(Node node) {
        return this.seedRequirements[node.id];
    }

    private boolean growing(Node node) {
        return this.growingCycles[node.id];
    }

    /**
     * Net items gained per craft: output minus the cells that take the node's own item, where
     * every listed alternative matches it, and never below 1. Example: output 2 with one
     * self-consuming cell gives 1; output 1 with one such cell also gives 1 because of the floor.
     */
    int gain(Node node) {
        int self = 0;

        for (Ingredient ingredient : node.grid)
            if (!ingredient.m_43947_() && ingredient.test(node.item.m_41777_())) {
                ItemStack[] alternatives = ingredient.m_43908_();

                if (alternatives.length > 0 && Arrays.stream(alternatives)
                    .allMatch(item -> ChainCraftingNative.matchesOutput(node.item, item)))
                    self++;
            }

        return Math.max(1, node.output - self);
    }

    private String layoutKey(Node node, List<ItemStack> grid) {
        return new NativeCraftingLayout(node.recipe.m_6423_(), node.item, grid).signature();
    }

    Next next(List<ItemStack> stock, int goal) {
        return next(goal, Map.of(), Map.of(), new Counts(stock));
    }

    private Next next(int goal, Map<Integer, Set<String>> rejected, Map<Integer, Set<Integer>> expanded, Counts counts) {
        // keepSeeds is set when more than one craft's gain is still needed. Example: goal 10, held
        // 3, gain 4 gives missing 7 > 4, so growing seeds are topped up first.
        int missing = goal - counts.get(this.root);

        return resolve(this.root, Math.max(1, missing), missing > gain(this.root), 0, rejected, expanded, counts);
    }

    /**
     * Returns the first node that can be crafted now with a bound grid, going down into the child
     * that blocks it. It throws Failure when the way down ends at a problem, at a leaf, or at an
     * unbindable node with nothing left to try.
     */
    private Next resolve(
        Node node,
        int missing,
        boolean keepSeeds,
        int depth,
        Map<Integer, Set<String>> rejected,
        Map<Integer, Set<Integer>> expanded,
        Counts counts
    ) {
        // Set before any throw, so a caller catching the Failure knows which node failed.
        counts.missing = node;

        if (depth > 32) throw new ChainCraftingPlanner.Failure("complex", node.item);
        else if (!node.problem.isEmpty()) throw new ChainCraftingPlanner.Failure(node.problem, node.item);
        else if (node.recipe == null) throw new ChainCraftingPlanner.Failure(
            node.seed != null ? "seed" : node.tool() ? "tool" : "materials",
            node.item.m_255036_(Math.max(1, missing)));

        var excluded = rejected.getOrDefault(node.id, Set.of());
        // Binding uses the materials the policy allows, and skips any layout whose layoutKey was
        // already rejected for this node.
        var binding = NativeCraftingInputs.bind(
            new NativeCraftingInputs.Domains(node.grid, true), node.sample,
            Collections.nCopies(9, ItemStack.f_41583_), counts.materials(), grid -> excluded.isEmpty() ||
                !excluded.contains(layoutKey(node, grid)));

        if (binding != null) {
            // Before crafting, each growing seed child with a recipe is raised to its minimum plus
            // its seed requirement. Example: minimum 1, requirement 2, held 1 makes resolve go
            // into that child for 2.
            if (keepSeeds) for (Node child : new LinkedHashSet<>(node.children.values()))
                if (child.recipe != null && seed(child) > 0 && growing(child)) {
                    int held = counts.get(child);
                    int required = child.minimum + seed(child);

                    if (held < required) return resolve(child, required - held, true, depth + 1, rejected, expanded,
                        counts);
                }

            return new Next(node, binding);
        }

        // When binding fails, each slot claims one unit from the whole stock, scarcest slots
        // first, so the first slot left with nothing names the child to craft, aiming for the
        // child's minimum less what is held, and at least 1.
        int[] available = counts.stock.stream()
            .mapToInt(
                ItemStack::m_41613_)
            .toArray();
        List<Integer> positions = new ArrayList<>(node.children.keySet());
        Map<Integer, Long> availableBySlot = new HashMap<>();
        Map<Integer, List<Integer>> matchingCells = new HashMap<>();

        for (int slot : positions) {

            var cells = new ArrayList<Integer>();
            long total = 0;
            Ingredient ingredient = node.grid.get(slot);

            for (int cell = 0; cell < counts.stock.size(); cell++) {
                ItemStack item = counts.stock.get(cell);

                if (!item.m_41619_() && ingredient.test(ingredient.getClass() == Ingredient.class ? item : item
                    .m_41777_())) {
                    cells.add(cell);
                    total += item.m_41613_();
                }
            }

            matchingCells.put(slot, cells);
            availableBySlot.put(slot, total);
        }

        positions.sort(Comparator.comparingLong(availableBySlot::get));

        for (int slot : positions) {
            int found = matchingCells.get(slot)
                .stream()
                .filter(cell -> available[cell] > 0)
                .findFirst()
                .orElse(-1);
            if (found >= 0) {
                available[found]--;
                continue;
            }

            Node child = node.children.get(slot);
            int held = counts.get(child);

            return resolve(child, Math.max(1, child.minimum - held), keepSeeds || missing > gain(node), depth + 1,
                rejected, expanded, counts);
        }

        // Every slot found a unit but binding still failed. After rejections, the first child with
        // a recipe that is not yet expanded here and has no matching stack in stock is crafted
        // once, and the retry ids are attached only if that child itself is the result.
        if (!excluded.isEmpty()) for (Node child : new LinkedHashSet<>(node.children.values()))
            if (child.recipe != null && !expanded.getOrDefault(node.id, Set.of())
                .contains(child.id) && counts.stock.stream()
                    .noneMatch(item -> ItemStack.m_150942_(item, child.item))) {
                    Next next = resolve(child, 1, false, depth + 1, rejected, expanded, counts);

                    return next.node == child ? new Next(next.node, next.grid, node.id, child.id) : next;
                }
        // Without rejected layouts this dead end is "complex"; with them it is "native_rejected".
        throw new ChainCraftingPlanner.Failure(
            excluded.isEmpty() ? "complex" : "native_rejected",
            node.item);
    }

    /**
     * The cached task is reused only for the same goal and a stock equal cell by cell under
     * m_41728_.
     */
    BudgetTask budget(List<ItemStack> stock, int goal) {
        if (this.budget == null || this.budget.goal != goal ||
            !sameStock(this.budget.initial, stock)) this.budget = new BudgetTask(stock, goal);

        return this.budget;
    }

    private static boolean sameStock(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) return false;

        for (int cell = 0; cell < first.size(); cell++)
            if (!ItemStack.m_41728_(first.get(cell), second.get(cell))) return false;

        return true;
    }

    /**
     * Runs the budget with no deadline; a reused task that has already finished returns its stored
     * result at once.
     */
    ChainCraftingPlan.Analysis analysis(List<ItemStack> stock, int goal) {
        var task = budget(stock, goal);

        while (!task.advance(Long.MAX_VALUE))
            ;

        return task.result;
    }

    /**
     * Simulates the whole chain on a private stock: each turn crafts one node picked by next,
     * consumes its grid, adds its output and remainders, and records a step. initial stays
     * unchanged for measurement and rows. Per-node arrays hold simulated input use, batch counts
     * and missing amounts.
     */
    final class BudgetTask {

        final List<ItemStack> initial;
        final List<ItemStack> stock;
        final int goal;
        final int have;
        final List<ChainCraftingPlanner.Step> steps = new ArrayList<>();
        final int[] required = new int[NativeCraftingTree.this.nodes.size()];
        final int[] batches = new int[NativeCraftingTree.this.nodes.size()];
        final int[] missing = new int[NativeCraftingTree.this.nodes.size()];
        final Map<Integer, String> causes = new LinkedHashMap<>();
        final Map<Integer, Set<String>> rejected = new HashMap<>();
        ChainCraftingMaterials.Measurement measurement;
        ChainCraftingMaterials.Report materials;
        ChainCraftingPlan.Analysis result;
        boolean complete = true;
        boolean measured;
        String reason = READY;
        int lastCount;

        BudgetTask(List<ItemStack> stock, int goal) {
            this.initial = stock.stream()
                .map(ItemStack::m_41777_)
                .toList();
            this.stock = new ArrayList<>(
                this.initial.stream()
                    .map(ItemStack::m_41777_)
                    .toList());
            this.goal = goal;
            this.have = NativeCraftingTree.this.count(this.initial);
            // lastCount holds the root count after the last root batch, starting from what was held.
            this.lastCount = this.have;
        }

        boolean advance(long deadline) {
            // Each turn either simulates one craft or moves the materials measurement on; reaching
            // the goal, the step cap, or an unrecovered failure all end in measure.
            while (this.result == null && System.nanoTime() < deadline) if (!this.measured) {
                var counts = new Counts(this.stock);

                if (counts.get(NativeCraftingTree.this.root) >= this.goal) measure();
                else if (this.steps.size() >= ChainCraftingPlanner.MAX_STEPS) {
                    reject(NativeCraftingTree.this.root, "complex", 1);
                    measure();

                } else {
                    Next next;

                    try {
                        next = NativeCraftingTree.this.next(this.goal, this.rejected, Map.of(), counts);
                    } catch (ChainCraftingPlanner.Failure unavailable) {
                        // If the failure came before resolve set a node, the root takes the blame.
                        var node = counts.missing == null ? NativeCraftingTree.this.root : counts.missing;
                        int amount = Math.max(1, unavailable.missing.m_41613_());

                        reject(node, unavailable.reason, amount);

                        // A plain leaf that fails for materials or tools gets the missing amount
                        // added to the simulated stock after the shortage is recorded, so the rest
                        // of the chain can still be planned.
                        if (node.recipe == null && node.seed == null &&
                            Set.of("materials", "tool").contains(unavailable.reason) &&
                            node.accepts(node.item.m_255036_(amount))) {
                            add(node.item.m_255036_(amount));

                            continue;
                        }

                        measure();

                        continue;
                    }

                    Node node = next.node;
                    List<CraftingToolAdapter.Prediction> predictions;

                    try {
                        predictions = predictions(node, next.grid);
                        ChainCraftingProtection.check(craftingPlayer, next.grid, predictions);
                    } catch (ChainCraftingPlanner.Failure unavailable) {
                        if (unavailable.reason
                            .equals("tool")) {
                            // A tool failure first retries with that layout excluded, up to 32
                            // layouts per node, and only then becomes a shortage.
                            var layouts = this.rejected.computeIfAbsent(node.id, ignored -> new HashSet<>());

                            if (layouts.size() < 32 && layouts.add(layoutKey(node, next.grid))) continue;
                        }

                        reject(node, unavailable.reason, Math.max(1, unavailable.missing.m_41613_()));
                        measure();

                        continue;
                    } catch (RuntimeException unavailable) {
                        reject(node, "tool_prediction", 1);
                        measure();

                        continue;
                    }

                    // Each filled grid slot charges its child's required count and takes the item
                    // from the simulated stock.
                    for (int slot = 0; slot < next.grid.size(); slot++) {
                        ItemStack item = next.grid.get(slot);

                        if (!item.m_41619_()) {
                            var child = node.children.get(slot);
                            this.required[child.id] = add(this.required[child.id], item.m_41613_());
                            remove(item);
                        }
                    }

                    ItemStack output = node.item.m_255036_(node.output);
                    add(output);

                    var remaining = predictions.stream()
                        .map(CraftingToolAdapter.Prediction::remainder)
                        .toList();
                    remaining.forEach(this::add);
                    this.steps.add(
                        new ChainCraftingPlanner.Step(
                            node.recipe.m_6423_(), next.grid, output,
                            remaining, node.key, predictions.stream()
                                .map(CraftingToolAdapter.Prediction::use)
                                .toList()));
                    // A successful craft changes the stock, so the layouts rejected for the old
                    // stock are cleared for every node.
                    this.batches[node.id]++;
                    this.rejected.clear();

                    if (node == NativeCraftingTree.this.root) {
                        // A root batch that does not raise the target count means the chain is cycling.
                        int current = NativeCraftingTree.this.count(this.stock);

                        // Example: goal 8, lastCount 3, and a root batch that leaves 3 ends the
                        // simulation with cause "cycle".
                        if (current <= this.lastCount && current < this.goal) {
                            reject(NativeCraftingTree.this.root, "cycle", 1);
                            measure();
                        }

                        this.lastCount = current;
                    }
                }
            } else if (this.measurement.advance(deadline)) {
                this.materials = this.measurement.result;
                this.result = rows();
            }

            return this.result != null;
        }

        /**
         * Adds in long and caps at Integer.MAX_VALUE, so repeated shortages cannot wrap negative.
         */
        private int add(int first, int second) {
            return (int) Math.min(Integer.MAX_VALUE, (long) first + second);
        }

        /**
         * Only the first cause becomes the overall reason, and each node keeps its first cause,
         * while missing amounts keep adding up.
         */
        private void reject(Node node, String cause, int amount) {
            if (this.reason.equals(READY)) this.reason = cause;

            this.causes.putIfAbsent(node.id, cause);
            this.missing[node.id] = add(this.missing[node.id], amount);
        }

        /**
         * Takes from matching stacks in stock order until the wanted amount is met, and throws
         * "changed" if the stock cannot cover it.
         */
        private void remove(ItemStack wanted) {
            int left = wanted.m_41613_();

            for (ItemStack item : this.stock) {
                if (left > 0 && ItemStack.m_150942_(item, wanted)) {
                    int taken = Math.min(left, item.m_41613_());
                    item.m_41774_(taken);
                    left -= taken;
                }
            }

            if (left > 0) throw new ChainCraftingPlanner.Failure("changed", wanted);
        }

        /**
         * Merges into the first matching non-empty stack, else reuses the first empty cell, else
         * appends, so the stock list only grows at its end.
         */
        private void add(ItemStack incoming) {
            if (incoming.m_41619_()) return;

            for (ItemStack item : this.stock)
                if (!item.m_41619_() && ItemStack.m_150942_(item, incoming)) {
                    item.m_41764_(add(item.m_41613_(), incoming.m_41613_()));

                    return;
                }

            for (int cell = 0; cell < this.stock.size(); cell++)
                if (this.stock.get(cell)
                    .m_41619_()) {
                    this.stock.set(cell, incoming.m_41777_());

                    return;
                }

            this.stock.add(incoming.m_41777_());
        }

        /**
         * Uses the recipe-level prediction when offered; a "tool_prediction" failure falls back to
         * per-slot adapters, and any other failure is thrown on. Reaching the fallback clears
         * complete, which makes the measurement inexact.
         */
        private List<CraftingToolAdapter.Prediction> predictions(Node node, List<ItemStack> items) {
            var grid = ChainCraftingPlanner.grid(
                items.stream()
                    .map(ItemStack::m_41777_)
                    .toList());
            boolean owned = CraftingCompatibility.recipeOwnsRemainders(node.recipe);

            if (CraftingCompatibility.recipePrediction(node.recipe)) try {
                return CraftingCompatibility.predict(level, craftingPlayer, node.recipe, grid);
            } catch (ChainCraftingPlanner.Failure unavailable) {
                if (!unavailable.reason
                    .equals("tool_prediction")) throw unavailable;
            }

            this.complete = false;

            var result = new ArrayList<CraftingToolAdapter.Prediction>();

            for (int slot = 0; slot < items.size(); slot++) {
                ItemStack item = items.get(slot);

                if (!owned) try {
                    result.add(
                        CraftingCompatibility.itemPrediction(
                            new CraftingToolAdapter.Context(node.recipe, grid, slot, level, craftingPlayer)));

                    continue;
                } catch (ChainCraftingPlanner.Failure unavailable) {
                    if (!unavailable.reason
                        .equals("tool_prediction")) throw unavailable;
                }

                // Without an adapter answer, items with a crafting remainder are kept with unknown
                // uses under "native-pending", and all others are consumed.
                boolean retained = !item.m_41619_() && item.hasCraftingRemainingItem();
                result.add(
                    new CraftingToolAdapter.Prediction(
                        retained ? item : ItemStack.f_41583_,
                        retained ? new CraftingToolAdapter.Use("native-pending", CraftingToolAdapter.UNKNOWN_USES, true)
                            : CraftingToolAdapter.Use.CONSUMED));
            }

            return result;
        }

        /**
         * Called once the simulation ends; rows() runs here before materials exists, so node
         * allocations come from counts of the initial stock, and exactness requires complete
         * predictions and no causes.
         */
        private void measure() {
            this.measured = true;
            this.measurement = new ChainCraftingMaterials.Measurement(
                this.initial,
                Collections.nCopies(
                    this.initial.size(), ChainCraftingPlanner.PLAYER_SLOT),
                this.steps, rows()
                    .nodes(),
                NativeCraftingTree.this.index, this.complete && this.causes.isEmpty());
        }

        private ChainCraftingPlan.Analysis rows() {
            var counts = new Counts(this.initial);
            var rows = new ArrayList<ChainCraftingPlan.Node>();
            int[] structural = new int[NativeCraftingTree.this.nodes.size()];
            // Structural demand starts at the root as goal minus what was held, at least 1; each
            // child needs ceil(parent demand / parent output) times its minimum. Example: root 5,
            // output 4 gives 2 crafts, and a minimum of 3 gives 6.
            structural[0] = Math.max(1, this.goal - this.have);

            for (Node node : NativeCraftingTree.this.nodes) {
                if (node.parent >= 0) {
                    var parent = NativeCraftingTree.this.nodes.get(node.parent);
                    // Parents come before children in nodes, so the parent's structural value is
                    // always filled before it is read here.
                    long applications = ((long) structural[parent.id] + parent.output - 1L) / parent.output;
                    structural[node.id] = (int) Math.min(
                        Integer.MAX_VALUE,
                        Math.max(1L, applications * node.minimum));
                }

                var use = this.materials == null ? null : this.materials.allocation(node.key);
                // Demand prefers the goal for the root, then the measured allocation, then the
                // simulated use, then the structural estimate.
                int demand = node.parent < 0 ? this.goal : use != null ? use.required()
                    : this.required[node.id] > 0 ? this.required[node.id] : structural[node.id];
                int allocated = use == null ? counts.get(node) : use.allocated();
                // The state shows the build problem, then "seed", then empty for plain material
                // leaves, and PENDING for everything else.
                String state = !node.problem.isEmpty() ? node.problem
                    : node.seed != null ? "seed"
                        : node.recipe == null && !node.tool() ? "" : PENDING;
                rows.add(
                    new ChainCraftingPlan.Node(
                        node.id, node.parent, node.slot, node.parent < 0 ? null
                            : NativeCraftingTree.this.nodes.get(node.parent).recipe.m_6423_(),
                        node.key, node.item, demand, allocated, 0, this.missing[node.id],
                        this.batches[node.id], node.recipe == null ? null : node.recipe.m_6423_(), state, node
                            .tool()));
            }

            // One shortage per blamed node, in the order the causes were first recorded.
            var shortages = this.causes.entrySet()
                .stream()
                .map(
                    entry -> new ChainCraftingPlan.Shortage(
                        NativeCraftingTree.this.nodes.get(entry.getKey()).item,
                        this.missing[entry.getKey()], entry.getValue(),
                        List.of(entry.getKey())))
                .toList();

            return new ChainCraftingPlan.Analysis(
                NativeCraftingTree.this.root.item, this.goal, this.have, this.steps.size(),
                this.causes.isEmpty(), this.reason, rows, shortages);
        }
    }

    static List<ItemStack> physical(ChainCraftingContext context) {
        return physical(ChainCraftingSnapshot.capture(context));
    }

    /**
     * Usable stock is the inventory cells whose source allows extract, followed by every grid
     * entry, so positions here do not line up with inventory cells.
     */
    static List<ItemStack> physical(ChainCraftingSnapshot snapshot) {
        var accessible = new ArrayList<ItemStack>();

        for (int cell = 0; cell < snapshot.inventory()
            .size(); cell++)
            if (snapshot.sources()
                .get(cell)
                .extract()) accessible.add(
                    snapshot.inventory()
                        .get(cell));

        accessible.addAll(snapshot.grid());

        return accessible;
    }

    /**
     * Runs an inspection with no deadline; the result is null when the tree is not contingent, has
     * no root recipe, or the build threw.
     */
    static NativeCraftingTree inspect(
        Level level,
        ChainCraftingRecipeIndex index,
        ItemStack target,
        ChainCraftingPlan.Options options,
        List<ItemStack> stock
    ) {
        var task = inspection(level, index, target, options, stock);

        while (!task.advance(Long.MAX_VALUE))
            ;

        return task.result;
    }

    /**
     * Checks a reported plan against live recipes: the root's required must equal the goal and its
     * item must match the target; ids must be dense, with each parent before its child; each
     * recipe must exist and make its node's item; each child must sit in a valid slot that its
     * parent's grid accepts.
     */
    static boolean valid(Level level, ChainCraftingRecipeIndex index, ChainCraftingPlan.Analysis tree) {
        if (tree.nodes()
            .isEmpty() || tree.nodes()
                .get(0)
                .required() != tree.goal() ||
            !ItemStack.m_150942_(
                tree.target(), tree.nodes()
                    .get(0)
                    .item())) return false;

        var children = new HashMap<Integer, List<ChainCraftingPlan.Node>>();
        var recipes = new HashMap<Integer, CraftingRecipe>();

        for (int i = 0; i < tree.nodes()
            .size(); i++) {
            var node = tree.nodes()
                .get(i);
            // For i = 0 the parent must be exactly -1; for every later node it must lie between 0
            // and i - 1.
            if (node.id() != i || node.parent() >= i || node.parent() < (i == 0 ? -1 : 0) ||
                node.item()
                    .m_41619_() || node.required() < 1) return false;

            children.computeIfAbsent(node.parent(), ignored -> new ArrayList<>())
                .add(node);

            if (node.recipe() != null) {
                var recipe = index.recipe(
                    node.recipe(), node.item());
                if (recipe == null) recipe = index.nativeRecipe(node.recipe());
                if (recipe == null || !ItemStack.m_150942_(
                    node.item(), recipe.m_8043_(level.m_9598_()))
                ) return false;

                recipes.put(i, recipe);
            }

            if (node.parent() >= 0) {
                var parent = recipes.get(node.parent());
                if (parent == null || !parent.m_6423_()
                    .equals(
                        node.parentRecipe()) || node.slot() < 0 || node.slot() >= 9 || !index.grid(parent)
                            .get(node.slot())
                            .test(node.item().m_41777_())) return false;
            }
        }

        for (var node : tree.nodes()) {
            var edges = children.getOrDefault(node.id(), List.of());
            var recipe = recipes.get(node.id());

            if (recipe == null) {
                if (!edges.isEmpty()) return false;

                continue;
            }

            var data = index.metadata(recipe);
            var groups = new HashSet<String>();

            // Each child must cover a distinct signature, with a count of at least 1 that divides
            // its required amount exactly. Example: count 2 with required 6 passes, and with
            // required 5 it fails.
            for (var edge : edges) {
                String key = data.signatures()
                    .get(edge.slot());
                int count = data.counts()
                    .getOrDefault(key, 0);

                if (groups.add(key) && count >= 1 && edge.required() % count == 0) continue;

                return false;
            }

            // The covered signatures must equal the recipe's ingredient groups exactly, so no
            // group is missing and none is extra.
            if (!groups.equals(data.ingredients()
                .keySet())) return false;
        }

        return true;
    }

    /**
     * Runs the chain on the live menu, one craft per advance call, until it returns true or
     * throws. expected is the snapshot the next call must match, and rejected and expanded carry
     * layout retries between calls. ticks caps the calls at 6000 and batches caps crafts at 4096.
     */
    static final class Execution {

        final ServerPlayer player;
        final ChainCraftingContext context;
        final NativeCraftingTree tree;
        final int goal;
        final int initial;
        final int rootLimit;
        final boolean maximum;
        final BooleanSupplier authorized;
        ChainCraftingSnapshot expected;
        final Map<Integer, Set<String>> rejected = new HashMap<>();
        final Map<Integer, Set<Integer>> expanded = new HashMap<>();
        int batches;
        int roots;
        int lastCount;
        int ticks;
        ItemStack last = ItemStack.f_41583_;

        Execution(
            ServerPlayer player,
            ChainCraftingContext context,
            NativeCraftingTree tree,
            int goal,
            boolean maximum,
            int rootLimit,
            BooleanSupplier authorized
        ) {
            this.player = player;
            this.context = context;
            this.tree = tree;
            this.goal = goal;
            this.maximum = maximum;
            this.rootLimit = rootLimit;
            this.authorized = authorized;
            this.expected = ChainCraftingSnapshot.capture(context);
            this.initial = tree.count(NativeCraftingTree.physical(this.expected));
            this.lastCount = this.initial;
        }

        /**
         * Captures a new snapshot after this call's own changes, so the next match check does not
         * see them as outside edits.
         */
        private void remember() {
            this.expected = ChainCraftingSnapshot.capture(this.context, this.expected.inventory());
        }

        /**
         * Live count of items the root accepts, across the inventory and every grid slot, capped
         * at Integer.MAX_VALUE.
         */
        int have() {
            long count = this.context.inventory.count(tree.root::accepts);

            for (Slot slot : this.context.grid)
                if (tree.root.accepts(slot.m_7993_())) count += slot.m_7993_()
                    .m_41613_();

            return (int) Math.min(Integer.MAX_VALUE, count);
        }

        int made() {
            return Math.max(0, have() - this.initial);
        }

        /**
         * Cancels on any change in player state, level, context, or authorization, and when the
         * root recipe in the tree's index is no longer the same object as in the live index.
         */
        private void checkValid() {
            if (this.player.m_213877_() || !this.player.m_6084_() || this.player.m_9236_() != tree.level ||
                !this.context.valid(this.player) || !this.authorized.getAsBoolean() ||
                tree.index.nativeRecipe(tree.root.recipe.m_6423_()) != ChainCraftingRecipeIndex
                    .live(tree.level)
                    .nativeRecipe(tree.root.recipe.m_6423_())) throw new ChainCraftingPlanner.Failure("cancelled",
                        tree.root.item);
        }

        /**
         * Returns true when done and false to be called again; every call rechecks validity, the
         * limits, the snapshot and an empty cursor before planning from the snapshot's stock.
         */
        boolean advance() {
            checkValid();
            if (++this.ticks > 6000 || this.batches >= 4096) throw new ChainCraftingPlanner.Failure("complex",
                tree.root.item);
            if (!this.expected.matches(this.context)) throw new ChainCraftingPlanner.Failure("changed", tree.root.item);

            var inventory = this.expected.inventory();

            if (!this.context.menu.m_142621_()
                .m_41619_()) throw new ChainCraftingPlanner.Failure("cursor", this.context.menu.m_142621_());

            var stock = physical(this.expected);
            var counts = tree.new Counts(stock);
            int current = counts.get(tree.root);
            if (current >= this.goal) return true;

            Next next;

            try {
                // A root limit of 1 aims only one item above the current count; otherwise the walk
                // aims at the full goal.
                next = tree.next(this.rootLimit == 1 ? current + 1 : this.goal, this.rejected, this.expanded, counts);
            } catch (ChainCraftingPlanner.Failure unavailable) {
                // In maximum mode, running out after some progress counts as done rather than as a
                // failure.
                if (this.maximum && current > this.initial &&
                    Set.of("materials", "tool", "seed", "native_rejected")
                        .contains(unavailable.reason)) return true;

                throw unavailable;
            }

            // The node's recipe is turned into its native form, and if the live index holds a
            // different object for that id, the run fails with "changed".
            var nativeRecipe = DynamicCraftingRecipes.nativeRecipe(next.node.recipe);
            if (ChainCraftingRecipeIndex.live(tree.level)
                .nativeRecipe(nativeRecipe.m_6423_()) != nativeRecipe) throw new ChainCraftingPlanner.Failure(
                    "changed",
                    next.node.item);

            ChainCraftingProtection.check(this.player, nativeRecipe, next.grid);
            // prepare gets checkValid to call during grid setup, and validity is checked again
            // before taking the result.
            ChainCraftingNative.prepare(
                this.player, this.context.grid, this.context.inventory, next.grid, this::checkValid,
                inventory);
            checkValid();

            try {
                // The callback runs per crafted batch, counting batches and root batches and
                // keeping what the cursor holds.
                this.last = ChainCraftingNative.take(
                    this.player, this.context, nativeRecipe, next.node.item, Integer.MAX_VALUE, this.authorized,
                    () -> {
                        this.batches++;
                        if (next.node == tree.root) this.roots++;
                        this.last = this.context.menu.m_142621_()
                            .m_41777_();

                    }, next.node::accepts);
            } catch (ChainCraftingPlanner.Failure unavailable) {
                if (!unavailable.reason
                    .equals("native_inputs")) throw unavailable;

                checkValid();

                var layouts = this.rejected.computeIfAbsent(next.node.id, ignored -> new LinkedHashSet<>());

                // An input failure excludes that layout and retries on the next call; a repeated
                // layout, or the 32nd one, ends with "native_rejected".
                if (layouts.add(tree.layoutKey(next.node, next.grid)) && layouts.size() < 32) {
                    remember();

                    return false;
                }

                throw new ChainCraftingPlanner.Failure("native_rejected", next.node.item);
            }

            // A successful craft clears this node's retry state, and a craft reached through a
            // retry marks that child as expanded under its parent, so resolve will not pick it
            // there again.
            this.rejected.remove(next.node.id);
            this.expanded.remove(next.node.id);

            if (next.retryParent >= 0) this.expanded.computeIfAbsent(next.retryParent, ignored -> new LinkedHashSet<>())
                .add(next.retryChild);

            if (next.node == tree.root) {
                int actual = have();
                // Since && binds tighter, the run stops when the root limit is set and reached, or
                // when the goal is reached.
                if (this.rootLimit > 0 && this.roots >= this.rootLimit || actual >= this.goal) {
                    remember();

                    return true;
                }

                // A root craft that does not raise the live count ends the run in maximum mode and
                // otherwise fails with "cycle".
                if (actual <= this.lastCount) {
                    if (this.maximum) {
                        remember();

                        return true;
                    }

                    throw new ChainCraftingPlanner.Failure("cycle", tree.root.item);
                }

                this.lastCount = actual;
            }

            remember();

            return false;
        }
    }
}
