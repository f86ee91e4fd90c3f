/*
 * Indexes the crafting recipes of one recipe manager for one level, so a chain-crafting planner
 * can find the recipes that make an item, resolve recipes by id and check planned crafting trees.
 * A static cache holds one index per manager and level and rebuilds it when the manager's crafting
 * recipe list changes. Recipes with a dynamic adapter are bound per target stack into concrete
 * layouts, which are checked against the recipe and sorted by how many inputs the accessible
 * supplier items lack. Indexes made by forInputs share the lookup tables of their root, the
 * authority. They keep their own binding, metadata and blueprint caches, while layout hints and
 * the hint revision live only on the authority. Each hint accepted by remember bumps that
 * revision, and bind compares it to drop stale bindings.
 */
package org.galrora.chaincrafting.common.crafting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.galrora.chaincrafting.api.CraftingToolAdapter;
import org.galrora.chaincrafting.api.DynamicCraftingRecipeAdapter;
import org.galrora.chaincrafting.mixin.minecraft.ChainCraftingRecipeManagerAccessor;
import org.slf4j.LoggerFactory;

public final class ChainCraftingRecipeIndex {

    /**
     * Keyed weakly by manager and then by level, so entries go away once either is collected; only
     * the synchronized static methods read or change it.
     */
    private static final Map<RecipeManager, Map<Level, ChainCraftingRecipeIndex>> LIVE = new WeakHashMap<>();

    /**
     * The crafting list exactly as it was passed in. sameSource compares it element by element, by
     * identity, against the manager's current list.
     */
    private final List<CraftingRecipe> source;
    /**
     * Held weakly so the index does not keep a level alive; once it is cleared, the methods that
     * need it return an empty list, null or false.
     */
    private final WeakReference<Level> levelRef;
    /**
     * The root index. A root points to itself; every derived copy points to the same root, which
     * owns the hints, the hint revision and the metadata of unbound recipes.
     */
    private final ChainCraftingRecipeIndex authority;
    /**
     * Consumable supplier stacks in inventory cell order. It is empty for a root and is what
     * binding and bindingDeficit measure against.
     */
    private final List<ItemStack> accessible;

    /**
     * Supported recipes whose outputs depend on a dynamic adapter.
     */
    private final List<CraftingRecipe> dynamicRecipes;

    /**
     * Recipe manager table identity used to skip the source comparison.
     */
    private Object sourceTable;

    // Immutable after construction. Copies that only add supplier inputs share it.
    final List<CraftingRecipe> recipes;
    /**
     * Maps an output item to the supported recipes whose static output is that item, each list
     * sorted by id. Dynamic recipes land here too when their static output is non-empty, but
     * candidates and hasOutput skip them in this table.
     */
    final Map<Item, List<CraftingRecipe>> producers;

    // Safe shared caches. Dynamic-bound descendants keep their own because they
    // retain a level and context-specific recipe objects.
    private final Map<CraftingRecipe, Metadata> metadata = new IdentityHashMap<>();
    /**
     * Holds only recipes that pass both nativeSupported and supported; nativeById also holds those
     * that pass only nativeSupported.
     */
    private final Map<ResourceLocation, CraftingRecipe> byId;
    private final Map<ResourceLocation, CraftingRecipe> nativeById;
    /**
     * Only the authority's map is read or written. It holds at most 128 keys and at most 8 layouts
     * per key.
     */
    private final Map<BindingKey, List<NativeCraftingLayout>> hints = new LinkedHashMap<>();
    /**
     * Incremented by each hint that remember accepts; only the authority's value is read.
     */
    private int hintRevision;
    /**
     * The authority hint revision that this index's bindings were built against. A mismatch makes
     * bind clear the bindings, metadata and blueprints.
     */
    private int bindingRevision;
    private record BindingKey(ResourceLocation recipe, StackKey target) {}

    /**
     * Bound layouts per recipe id and target stack, including empty results from failed binding,
     * which stay cached until the next clear.
     */
    private final Map<BindingKey, List<CraftingRecipe>> bindings = new LinkedHashMap<>();

    /**
     * Wraps a stack for use as a map key. The constructor stores item.m_255036_(1) in place of the
     * given stack.
     */
    private record StackKey(ItemStack item) {

        private StackKey {
            item = item.m_255036_(1);
        }

        @Override
        public boolean equals(Object other) {
            // Equality goes through ItemStack.m_150942_ on the stored stacks.
            return other instanceof StackKey stack
                    && ItemStack.m_150942_(item, stack.item);
        }

        @Override
        public int hashCode() {
            // Built only from the item and its m_41783_ value, so that stacks equal under
            // m_150942_ are meant to hash alike.
            return 31 * item.m_41720_().hashCode()
                    + Objects.hashCode(item.m_41783_());
        }
    }

    /**
     * Cache key for planned trees. The stored key holds a Map.copyOf of the guides, and lookups
     * match it through Map equality.
     */
    private record BlueprintKey(
            StackKey target,
            ChainCraftingPlan.Options options,
            Map<String, ResourceLocation> guides) {
    }

    /**
     * At most 128 entries; the insertion order of the LinkedHashMap decides which entry is evicted
     * first.
     */
    private final Map<BlueprintKey, ChainCraftingPlan.Analysis> blueprints = new LinkedHashMap<>();

    /**
     * Per-recipe grid data: the ingredient for each slot, a text signature for each slot, one
     * ingredient per distinct signature, and how many slots use each signature.
     */
    record Metadata(
            List<Ingredient> grid,
            List<String> signatures,
            Map<String, Ingredient> ingredients,
            Map<String, Integer> counts) {
    }

    /**
     * Builds a root index. Each recipe failing nativeSupported is dropped; one passing only
     * nativeSupported goes just into nativeById; a fully supported one also goes into byId,
     * recipes, producers and, when it has a dynamic adapter, dynamicRecipes. A RuntimeException
     * for one recipe is logged and that recipe is skipped; the others are still indexed.
     */
    public ChainCraftingRecipeIndex(Level level, Collection<CraftingRecipe> source) {
        this.levelRef = new WeakReference<>(level);
        this.authority = this;
        this.accessible = List.of();
        this.producers = new HashMap<>();
        this.byId = new HashMap<>();
        this.nativeById = new HashMap<>();
        this.source = List.copyOf(source);
        ArrayList<CraftingRecipe> supported = new ArrayList<>();
        ArrayList<CraftingRecipe> dynamic = new ArrayList<>();
        for (CraftingRecipe recipe : source) {
            try {
                if (!ChainCraftingPlanner.nativeSupported(recipe))
                    continue;
                if (ChainCraftingPlanner.supported(recipe)) {
                    ItemStack output = recipe.m_8043_(level.m_9598_());
                    boolean variable = CraftingCompatibility.dynamic(recipe) != null;
                    byId.put(recipe.m_6423_(), recipe);
                    supported.add(recipe);
                    if (variable)
                        dynamic.add(recipe);
                    if (!output.m_41619_())
                        producers.computeIfAbsent(output.m_41720_(), ignored -> new ArrayList<>()).add(recipe);
                }
                nativeById.put(recipe.m_6423_(), recipe);
            } catch (RuntimeException unavailable) {
                LoggerFactory.getLogger(ChainCraftingRecipeIndex.class).warn(
                        "Unable to index crafting recipe of type {}",
                        recipe.getClass().getName(),
                        unavailable);
            }
        }
        // Sorting by id text gives a fixed order that does not depend on the manager's iteration
        // order, so candidate lists and "first layout" picks are repeatable.
        Comparator<CraftingRecipe> order = Comparator.comparing(candidate -> candidate.m_6423_().toString());
        supported.sort(order);
        this.recipes = List.copyOf(supported);
        dynamic.sort(order);
        this.dynamicRecipes = List.copyOf(dynamic);
        producers.values().forEach(values -> values.sort(order));
    }

    // Share the immutable source and producer index across requests that differ only
    // by their accessible supplier inputs.
    private ChainCraftingRecipeIndex(ChainCraftingRecipeIndex index, List<ItemStack> accessible) {
        this.authority = index.authority;
        this.levelRef = index.levelRef;
        this.source = index.source;
        this.recipes = index.recipes;
        this.producers = index.producers;
        this.byId = index.byId;
        this.nativeById = index.nativeById;
        this.dynamicRecipes = index.dynamicRecipes;
        this.accessible = accessible;
    }

    /**
     * Returns an index whose accessible list matches the consumable stacks of the inventory. Only
     * binding reads the accessible list, so without dynamic recipes this index is returned as it
     * is. Rules are looked up by cell, so rules needs at least as many entries as inventory.
     */
    public ChainCraftingRecipeIndex forInputs(
            List<ItemStack> inventory,
            List<ChainCraftingPlanner.CellRule> rules) {
        if (dynamicRecipes.isEmpty())
            return this;
        int cursor = 0;
        boolean same = true;
        // Walks the consumable stacks in cell order and compares each with the accessible stack at
        // the same position using m_41728_. For example, inventory [A, empty, B] with accessible
        // [A, B] ends with cursor 2 and same true, so this index is reused.
        for (int cell = 0; cell < inventory.size(); cell++) {
            ItemStack item = inventory.get(cell);
            if (item.m_41619_() || !rules.get(cell).canConsume(item))
                continue;
            if (cursor >= accessible.size() || !ItemStack.m_41728_(item, accessible.get(cursor)))
                same = false;
            cursor++;
        }
        // Both the order and the count must match; a longer or shorter inventory of consumables
        // builds a new copy.
        if (same && cursor == accessible.size())
            return this;
        ArrayList<ItemStack> items = new ArrayList<>(cursor);
        for (int cell = 0; cell < inventory.size(); cell++) {
            if (!inventory.get(cell).m_41619_()
                    && rules.get(cell).canConsume(inventory.get(cell)))
                items.add(inventory.get(cell).m_41777_());
        }
        // The new copy takes its authority from this index, so a copy of a copy still points to
        // the root.
        return new ChainCraftingRecipeIndex(this, List.copyOf(items));
    }

    /**
     * Returns the concrete recipes for one target: the recipe itself when it has no dynamic
     * adapter, otherwise bound layouts computed once per id and target stack. Stored hints for the
     * same key are proven and tried before the adapter's own layouts.
     */
    private List<CraftingRecipe> bind(CraftingRecipe recipe, ItemStack target) {
        DynamicCraftingRecipeAdapter adapter = CraftingCompatibility.dynamic(recipe);
        if (adapter == null)
            return List.of(recipe);
        Level level = this.levelRef.get();
        if (level == null)
            return List.of();
        // Clears all three caches, because they may hold bound recipe objects or trees built from
        // layouts that the new hint revision can change.
        if (this.bindingRevision != this.authority.hintRevision) {
            this.bindings.clear();
            this.metadata.clear();
            this.blueprints.clear();
            this.bindingRevision = this.authority.hintRevision;
        }
        BindingKey key = new BindingKey(recipe.m_6423_(), new StackKey(target));
        // Caps the map at 128 keys by clearing it. Metadata is cleared with it because that map is
        // keyed by the identity of bound recipe objects, which would otherwise keep piling up.
        if (this.bindings.size() >= 128 && !this.bindings.containsKey(key)) {
            this.bindings.clear();
            this.metadata.clear();
        }
        return this.bindings.computeIfAbsent(key, ignored -> {
            try {
                ArrayList<DynamicCraftingRecipeAdapter.Layout> proposed = new ArrayList<>();
                for (NativeCraftingLayout hint : this.authority.hints.getOrDefault(key, List.of())) {
                    DynamicCraftingRecipeAdapter.Layout proven = hint.prove(level, recipe);
                    if (proven != null)
                        proposed.add(proven);
                }
                proposed.addAll(adapter.layouts(
                        level,
                        recipe,
                        target.m_255036_(1),
                        this.accessible.stream().map(ItemStack::m_41777_).toList()));
                // Keeps layouts whose output matches the target. The limit of 32 applies before
                // the grid check, so at most 32 layouts are ever assembled.
                List<DynamicCraftingRecipeAdapter.Layout> layouts = proposed.stream()
                        .filter(layout -> ItemStack.m_150942_(target, layout.output()))
                        .limit(32)
                        .filter(layout -> {
                            // Makes a one-item sample from the first alternative of each
                            // ingredient; empty ingredients and ingredients without alternatives
                            // become an empty stack.
                            List<ItemStack> sample = layout.grid().stream()
                                    .map(input -> input.m_43947_() ? ItemStack.f_41583_
                                            : input.m_43908_().length == 0 ? ItemStack.f_41583_
                                                    : input.m_43908_()[0].m_255036_(1))
                                    .toList();
                            TransientCraftingContainer grid = ChainCraftingPlanner.grid(sample);
                            // A layout survives only if the real recipe accepts the sample grid
                            // and assembles exactly the output the layout claims.
                            return recipe.m_5818_(grid, level)
                                    && ItemStack.m_41728_(
                                            recipe.m_5874_(grid, level.m_9598_()), layout.output());
                        })
                        .toList();
                // Binds every surviving layout and sorts the bindings by fewest missing accessible
                // inputs, then by fewest non-empty slots, so the first entry is the preferred one.
                return DynamicCraftingRecipes.bindAll(recipe, layouts).stream()
                        .sorted(Comparator
                                .comparingInt(this::bindingDeficit)
                                .thenComparingInt(value -> (int) grid(value).stream()
                                        .filter(input -> !input.m_43947_())
                                        .count()))
                        .toList();
            } catch (RuntimeException unavailable) {
                // A failed binding is stored as an empty list, so for that key callers see no
                // recipe until the cache is cleared.
                return List.of();
            }
        });
    }
    /**
     * Also covers recipes that passed nativeSupported but not supported, which the byId lookups
     * leave out.
     */
    public CraftingRecipe nativeRecipe(ResourceLocation id) {
        return this.nativeById.get(id);
    }
    public int hintRevision() {
        // Always read from the authority, so every copy reports the same revision.
        return this.authority.hintRevision;
    }

    /**
     * Adds one verified native-compatible layout and invalidates cached planning.
     */
    public boolean remember(NativeCraftingLayout hint) {
        Level level = this.levelRef.get();
        CraftingRecipe recipe = this.nativeById.get(hint.recipe());
        if (level == null || recipe == null)
            return false;
        BindingKey key = new BindingKey(hint.recipe(), new StackKey(hint.target()));
        List<NativeCraftingLayout> previous = this.authority.hints.getOrDefault(key, List.of());
        if (previous.stream().anyMatch(hint::sameGrid) || previous.size() >= 8)
            return false;
        try {
            if (hint.prove(level, recipe) == null)
                return false;
        } catch (RuntimeException invalid) {
            return false;
        }
        // At 128 keys the oldest inserted key is evicted before a new key is added; an existing
        // key is only extended.
        if (this.authority.hints.size() >= 128 && !this.authority.hints.containsKey(key))
            this.authority.hints.remove(this.authority.hints.keySet().iterator().next());
        ArrayList<NativeCraftingLayout> values = new ArrayList<>(previous);
        // Stores a freshly built layout from the hint's recipe, target and grid instead of the
        // passed object.
        values.add(new NativeCraftingLayout(hint.recipe(), hint.target(), hint.grid()));
        this.authority.hints.put(key, List.copyOf(values));
        ++this.authority.hintRevision;
        this.authority.blueprints.clear();
        return true;
    }

    /**
     * Generates a bounded list of native layouts that have a proven
     * representation of the requested output.
     */
    public List<NativeCraftingLayout> layoutHints(ResourceLocation id, ItemStack target) {
        ArrayList<NativeCraftingLayout> result = new ArrayList<>();
        Level level = this.levelRef.get();
        if (level == null)
            return List.of();
        for (CraftingRecipe recipe : layouts(id, target)) {
            List<ItemStack> grid = grid(recipe).stream()
                    .map(input -> input.m_43947_() || input.m_43908_().length == 0
                            ? ItemStack.f_41583_
                            : input.m_43908_()[0])
                    .toList();
            if (grid.stream().allMatch(ItemStack::m_41619_))
                continue;
            NativeCraftingLayout hint = new NativeCraftingLayout(id, target, grid);
            if (CraftingCompatibility.dynamic(recipe) != null
                    && hint.prove(
                            level,
                            DynamicCraftingRecipes.nativeRecipe(recipe)) != null
                    && result.stream().noneMatch(hint::sameGrid))
                result.add(hint);
            if (result.size() >= 8)
                break;
        }
        return List.copyOf(result);
    }

    /**
     * Counts the inputs a binding would still be missing from the accessible items.
     */
    private int bindingDeficit(CraftingRecipe recipe) {
        Metadata data = this.metadata(recipe);
        int missing = 0;
        for (Map.Entry<String, Ingredient> entry : data.ingredients().entrySet()) {
            int available = this.accessible.stream()
                    .filter(entry.getValue()::test)
                    .mapToInt(ItemStack::m_41613_)
                    .sum();
            missing += Math.max(0, data.counts().get(entry.getKey()) - available);
        }
        return missing;
    }

    /**
     * Retrieves cached index based on level and recipe manager
     */
    public static synchronized ChainCraftingRecipeIndex live(Level level) {
        return live(level, level.m_7465_());
    }

    /**
     * Returns the cached index for the manager and level. When the manager exposes its recipe
     * table through the accessor and the crafting entry is the same object as last time, the list
     * comparison is skipped. Otherwise the crafting list is fetched and the index is rebuilt only
     * if sameSource fails.
     */
    static synchronized ChainCraftingRecipeIndex live(Level level, RecipeManager manager) {
        Map<Level, ChainCraftingRecipeIndex> worlds = LIVE.computeIfAbsent(
                manager, ignored -> new WeakHashMap<>());
        ChainCraftingRecipeIndex index = worlds.get(level);
        Object table = manager instanceof ChainCraftingRecipeManagerAccessor access
                ? access.galrora$recipes().getOrDefault(RecipeType.f_44107_, Map.of())
                : null;
        if (index != null && table != null && index.sourceTable == table)
            return index;
        List<CraftingRecipe> source = manager.m_44013_(RecipeType.f_44107_);
        if (index == null || !index.sameSource(source)) {
            index = new ChainCraftingRecipeIndex(level, source);
            worlds.put(level, index);
        }
        // Recorded even when the index is reused, so the next call can take the fast path; a
        // manager without the accessor stores null and always compares lists.
        index.sourceTable = table;
        return index;
    }

    /**
     * Looks up a supported crafting recipe by id through the recipe manager.
     */
    public static CraftingRecipe find(RecipeManager manager, ResourceLocation id) {
        if (id == null)
            return null;
        Recipe<?> recipe = manager.m_44043_(id).orElse(null);
        return recipe instanceof CraftingRecipe crafting && ChainCraftingPlanner.supported(crafting)
                ? crafting
                : null;
    }

    /**
     * Order-sensitive identity check: the same recipes in another order, or equal but distinct
     * objects, count as a change.
     */
    private boolean sameSource(List<CraftingRecipe> live) {
        if (this.source.size() != live.size())
            return false;
        for (int i = 0; i < this.source.size(); i++) {
            if (this.source.get(i) != live.get(i))
                return false;
        }
        return true;
    }

    public List<CraftingRecipe> candidates(
            Level level,
            Predicate<ItemStack> matches,
            List<ItemStack> alternatives) {
        // A null selection means no filter on recipe ids.
        return this.candidates(level, matches, alternatives, null);
    }

    /**
     * Collects recipes whose output passes matches. Static recipes are found through producers for
     * each alternative's item; then each dynamic recipe is bound to each alternative. The
     * LinkedHashSet drops duplicates and keeps static results ahead of dynamic ones, in the order
     * they were found.
     */
    List<CraftingRecipe> candidates(
            Level level,
            Predicate<ItemStack> matches,
            List<ItemStack> alternatives,
            Set<ResourceLocation> selected) {
        Set<CraftingRecipe> result = new LinkedHashSet<>();
        for (ItemStack item : alternatives) {
            for (CraftingRecipe recipe : this.producers.getOrDefault(item.m_41720_(), List.of())) {
                if (selected != null && !selected.contains(recipe.m_6423_()))
                    continue;
                if (CraftingCompatibility.dynamic(recipe) != null)
                    continue;
                if (matches.test(recipe.m_8043_(level.m_9598_())))
                    result.add(recipe);
            }
        }
        for (CraftingRecipe recipe : this.dynamicRecipes) {
            if (selected != null && !selected.contains(recipe.m_6423_()))
                continue;
            for (ItemStack target : alternatives) {
                for (CraftingRecipe bound : this.bind(recipe, target)) {
                    if (matches.test(bound.m_8043_(level.m_9598_())))
                        result.add(bound);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Checks the same two sources as candidates but stops at the first output equal to the stack
     * under m_150942_.
     */
    public boolean hasOutput(Level level, ItemStack item) {
        for (CraftingRecipe recipe : this.producers.getOrDefault(item.m_41720_(), List.of())) {
            if (CraftingCompatibility.dynamic(recipe) != null)
                continue;
            if (ItemStack.m_150942_(item, recipe.m_8043_(level.m_9598_())))
                return true;
        }
        for (CraftingRecipe recipe : this.dynamicRecipes) {
            for (CraftingRecipe bound : this.bind(recipe, item)) {
                if (ItemStack.m_150942_(item, bound.m_8043_(level.m_9598_())))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the sole live recipe able to produce an item, or null when provenance is ambiguous.
     */
    public CraftingRecipe unique(
            Level level,
            ItemStack item,
            Set<ResourceLocation> blocked) {
        CraftingRecipe selected = null;
        for (CraftingRecipe recipe : this.candidates(
                level,
                stack -> ItemStack.m_150942_(item, stack),
                List.of(item))) {
            if (blocked.contains(recipe.m_6423_()))
                continue;
            ItemStack output = recipe.m_8043_(level.m_9598_());
            if (!ItemStack.m_150942_(item, output) || output.m_41613_() < 1
                    || output.m_41613_() > output.m_41741_())
                continue;
            if (selected != null && !selected.m_6423_().equals(recipe.m_6423_()))
                return null;
            if (selected != null)
                continue;
            selected = recipe;
        }
        return selected;
    }

    public List<Ingredient> grid(CraftingRecipe recipe) {
        return this.metadata(recipe).grid();
    }

    /**
     * inputs is the number of slots that take the recipe's own output; gain is the net output per
     * craft after those slots, plus matching remainders.
     */
    private record Feedback(int inputs, int gain) {
    }

    private static final Feedback NO_FEEDBACK = new Feedback(0, 0);

    /**
     * Detects recipes that consume their own output, which lets a planner seed one batch and grow
     * it. It returns NO_FEEDBACK for an empty output, an ingredient with no alternatives, a self
     * slot whose alternatives are not all the output, an unbound recipe with a self slot whose
     * ingredient is a subclass of Ingredient, no self slots at all, or a failed prediction.
     */
    private Feedback feedback(Level level, CraftingRecipe recipe) {
        ItemStack output = recipe.m_8043_(level.m_9598_());
        if (output.m_41619_())
            return NO_FEEDBACK;
        ArrayList<ItemStack> sample = new ArrayList<>(9);
        int inputs = 0;
        for (Ingredient ingredient : this.metadata(recipe).grid()) {
            if (ingredient.m_43947_()) {
                sample.add(ItemStack.f_41583_);
                continue;
            }
            ItemStack[] alternatives = ingredient.m_43908_();
            if (alternatives.length == 0)
                return NO_FEEDBACK;
            boolean self = ingredient.test(output);
            if (self && (!DynamicCraftingRecipes.bound(recipe)
                    && ingredient.getClass() != Ingredient.class
                    || Arrays.stream(alternatives).anyMatch(item -> !ItemStack.m_150942_(item, output))))
                return NO_FEEDBACK;
            // Self slots get the output itself, other slots their first alternative, each through
            // m_255036_(1), so the prediction sees the grid a repeat craft would use.
            sample.add((self ? output : alternatives[0]).m_255036_(1));
            if (self)
                inputs++;
        }
        if (inputs == 0)
            return NO_FEEDBACK;
        // For example, an output of 2 with one self slot gives 1, and each predicted remainder
        // equal to the output adds its m_41613_.
        int gain = output.m_41613_() - inputs;
        try {
            for (CraftingToolAdapter.Prediction prediction : CraftingCompatibility.predict(
                    level,
                    null,
                    recipe,
                    ChainCraftingPlanner.grid(sample))) {
                if (ItemStack.m_150942_(prediction.remainder(), output))
                    gain += prediction.remainder().m_41613_();
            }
        } catch (ChainCraftingPlanner.Failure unavailable) {
            return NO_FEEDBACK;
        }
        return new Feedback(inputs, gain);
    }

    /**
     * With positive feedback the net gain per craft is what a batch adds; otherwise it is the
     * static output's m_41613_.
     */
    public int batchOutput(Level level, CraftingRecipe recipe) {
        Feedback feedback = this.feedback(level, recipe);
        return feedback.gain() > 0
                ? feedback.gain()
                : recipe.m_8043_(level.m_9598_()).m_41613_();
    }

    /**
     * Non-zero only when feedback is positive; it is how many output items must exist before the
     * first batch.
     */
    int startingInputs(Level level, CraftingRecipe recipe) {
        Feedback feedback = this.feedback(level, recipe);
        return feedback.gain() > 0 ? feedback.inputs() : 0;
    }

    /**
     * Items one grid slot's signature needs over the given number of batches. For bound recipes, a
     * reusable use whose predicted remainder equals the sample item counts once. So does a
     * self-feeding slot with positive feedback. Otherwise demand is batches times slots; for
     * example, 2 slots over 5 batches need 10.
     */
    long inputDemand(
            Level level,
            CraftingRecipe recipe,
            int slot,
            long batches) {
        Metadata data = this.metadata(recipe);
        int count = data.counts().get(data.signatures().get(slot));
        Feedback feedback = this.feedback(level, recipe);
        if (DynamicCraftingRecipes.bound(recipe)) {
            // The sample uses the first alternative of each non-empty ingredient; the prediction
            // list is indexed by the same slot number.
            List<ItemStack> sample = data.grid().stream()
                    .map(ingredient -> ingredient.m_43947_() ? ItemStack.f_41583_
                            : ingredient.m_43908_()[0].m_255036_(1))
                    .toList();
            CraftingToolAdapter.Prediction prediction = CraftingCompatibility.predict(
                    level,
                    null,
                    recipe,
                    ChainCraftingPlanner.grid(sample)).get(slot);
            if (prediction.use().reusable()
                    && ItemStack.m_150942_(prediction.remainder(), sample.get(slot)))
                return count;
        }
        return feedback.gain() > 0 && data.grid().get(slot).test(
                recipe.m_8043_(level.m_9598_()))
                        ? count
                        : batches * count;
    }

    /**
     * With positive feedback this is ceil((quantity - inputs) / gain), at least 1; for example,
     * quantity 10, inputs 1 and gain 1 give 9. Otherwise it is ceil(quantity / output); quantity
     * 10 with output 4 gives 3. An output below 1 gives Integer.MAX_VALUE.
     */
    long batches(Level level, CraftingRecipe recipe, long quantity) {
        Feedback feedback = this.feedback(level, recipe);
        if (feedback.gain() > 0)
            return Math.max(1L,
                    (quantity - feedback.inputs() + feedback.gain() - 1L) / feedback.gain());
        int output = recipe.m_8043_(level.m_9598_()).m_41613_();
        return output < 1 ? Integer.MAX_VALUE
                : (quantity + output - 1L) / output;
    }

    public boolean validTree(Level level, ChainCraftingPlan.Analysis tree) {
        // Trees with any native_pending node are checked by NativeCraftingTree instead of the
        // rules below.
        if (tree.nodes().stream().anyMatch(node -> node.reason().equals("native_pending")))
            return NativeCraftingTree.valid(level, this, tree);
        Map<Integer, List<ChainCraftingPlan.Node>> children = new HashMap<>();
        for (int i = 0; i < tree.nodes().size(); i++) {
            ChainCraftingPlan.Node node = tree.nodes().get(i);
            // Nodes must be listed in id order with each parent earlier. Only node 0 may have
            // parent -1, every item is non-empty, and every required count is at least 1.
            if (node.id() != i || node.parent() >= i
                    || node.parent() < (i == 0 ? -1 : 0)
                    || node.item().m_41619_() || node.required() < 1)
                return false;
            children.computeIfAbsent(node.parent(), ignored -> new ArrayList<>()).add(node);
        }
        // The root must exist, have no parent, require exactly the goal and hold the target item.
        if (tree.nodes().isEmpty() || tree.nodes().get(0).parent() != -1
                || tree.nodes().get(0).required() != tree.goal()
                || !ItemStack.m_150942_(tree.nodes().get(0).item(), tree.target()))
            return false;
        for (ChainCraftingPlan.Node node : tree.nodes()) {
            if (node.parent() >= 0) {
                ChainCraftingPlan.Node parent = tree.nodes().get(node.parent());
                // A child's parent must resolve to a recipe with the same id the child records,
                // and the child's item must fit the parent's ingredient at a slot from 0 to 8.
                CraftingRecipe parentRecipe = this.recipe(parent.recipe(), parent.item());
                if (parentRecipe == null
                        || !Objects.equals(node.parentRecipe(), parent.recipe())
                        || node.slot() < 0 || node.slot() >= 9
                        || !this.metadata(parentRecipe).grid().get(node.slot()).test(node.item()))
                    return false;
            }
            List<ChainCraftingPlan.Node> edges = children.getOrDefault(node.id(), List.of());
            // A node without a recipe is a leaf supplied from outside and may not have children.
            if (node.recipe() == null) {
                if (!edges.isEmpty())
                    return false;
                continue;
            }
            CraftingRecipe recipe = this.recipe(node.recipe(), node.item());
            if (recipe == null)
                return false;
            ItemStack output = recipe.m_8043_(level.m_9598_());
            if (output.m_41619_() || output.m_41613_() < 1
                    || !ItemStack.m_150942_(node.item(), output)
                    || node.required() < 1
                    || node.batches() != this.batches(level, recipe, node.required()))
                return false;
            if (node.parent() < 0) {
                if (!ItemStack.m_150942_(output, tree.target()))
                    return false;
            } else {
                ChainCraftingPlan.Node parentNode = tree.nodes().get(node.parent());
                CraftingRecipe parent = this.recipe(parentNode.recipe(), parentNode.item());
                if (parent == null || node.slot() < 0 || node.slot() >= 9
                        || !this.metadata(parent).grid().get(node.slot()).test(output))
                    return false;
            }
            // Each child must fill a distinct non-empty ingredient signature of this recipe with
            // exactly the inputDemand for that slot; a second child for the same signature fails.
            Metadata data = this.metadata(recipe);
            Map<String, ChainCraftingPlan.Node> groups = new HashMap<>();
            for (ChainCraftingPlan.Node child : edges) {
                if (!node.recipe().equals(child.parentRecipe()) || child.slot() < 0
                        || child.slot() >= 9)
                    return false;
                String signature = data.signatures().get(child.slot());
                if (!data.ingredients().containsKey(signature)
                        || groups.put(signature, child) != null
                        || child.required() != this.inputDemand(
                                level, recipe, child.slot(), node.batches()))
                    return false;
            }
            // Every ingredient signature of the recipe must be covered by a child; a missing input
            // makes the tree invalid.
            if (!groups.keySet().equals(data.ingredients().keySet()))
                return false;
        }
        return true;
    }

    public static synchronized void invalidate(RecipeManager manager) {
        // Drops the indexes of every level for that manager; the next live call rebuilds them.
        LIVE.remove(manager);
    }

    ChainCraftingPlan.Analysis blueprint(
            ItemStack target,
            ChainCraftingPlan.Options options,
            Map<String, ResourceLocation> guides) {
        // Returns null when no tree is cached for the target, options and guides.
        return this.blueprints.get(
                new BlueprintKey(new StackKey(target), options, guides));
    }

    void blueprint(
            ItemStack target,
            ChainCraftingPlan.Options options,
            Map<String, ResourceLocation> guides,
            ChainCraftingPlan.Analysis tree) {
        // At 128 entries the oldest inserted tree is evicted before the new one is stored.
        if (this.blueprints.size() >= 128)
            this.blueprints.remove(this.blueprints.keySet().iterator().next());
        this.blueprints.put(
                new BlueprintKey(new StackKey(target), options, Map.copyOf(guides)),
                tree);
    }

    Metadata metadata(CraftingRecipe recipe) {
        // Copies ask the authority for unbound recipes so that metadata is shared; bound recipes
        // are per-index objects and are cached locally.
        if (this.authority != this && !DynamicCraftingRecipes.bound(recipe))
            return this.authority.metadata(recipe);
        return this.metadata.computeIfAbsent(recipe, ignored -> {
            List<Ingredient> grid = List.copyOf(ChainCraftingPlanner.gridIngredients(recipe));
            List<String> signatures = new ArrayList<>();
            Map<String, Ingredient> ingredients = new LinkedHashMap<>();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Ingredient ingredient : grid) {
                // Slots whose ingredient is empty get an empty signature and are left out of
                // ingredients and counts; ingredients whose m_43942_ text is equal share one
                // entry. For example, three slots with the same text give a count of 3.
                String signature = ingredient.m_43947_()
                        ? ""
                        : ingredient.m_43942_().toString();
                signatures.add(signature);
                if (!ingredient.m_43947_()) {
                    ingredients.put(signature, ingredient);
                    counts.merge(signature, 1, Integer::sum);
                }
            }
            return new Metadata(
                    grid,
                    List.copyOf(signatures),
                    Map.copyOf(ingredients),
                    Map.copyOf(counts));
        });
    }

    public CraftingRecipe recipe(ResourceLocation id) {
        // Only fully supported recipes, and never a bound layout.
        return this.byId.get(id);
    }

    public CraftingRecipe recipe(ResourceLocation id, ItemStack target) {
        // The first binding is the preferred one by bind's sort; null if the id is unknown or
        // binding gave nothing.
        List<CraftingRecipe> layouts = this.layouts(id, target);
        return layouts.isEmpty() ? null : layouts.get(0);
    }

    /**
     * Resolves a displayed recipe to the indexed recipe for one requested output.
     * Returns null whenever provenance is absent or ambiguous.
     */
    public CraftingRecipe resolveDisplayed(CraftingRecipe displayed, ItemStack target) {
        Level level = this.levelRef.get();
        if (level == null)
            return null;
        if (!ChainCraftingPlanner.supported(displayed) || target.m_41619_())
            return null;
        ItemStack shown = displayed.m_8043_(level.m_9598_());
        if (!shown.m_41619_() && !ItemStack.m_150942_(shown, target))
            return null;
        if (this.byId.containsKey(displayed.m_6423_())) {
            NativeCraftingLayout hint = NativeCraftingLayout.displayed(
                    displayed,
                    target,
                    this.accessible);
            if (hint != null)
                this.remember(hint);
            CraftingRecipe recipe = this.recipe(displayed.m_6423_(), target);
            return recipe != null && ItemStack.m_150942_(
                    target,
                    recipe.m_8043_(level.m_9598_()))
                            ? recipe
                            : null;
        }
        // The sample uses one item from the first alternative of each slot; an empty ingredient or
        // one without alternatives leaves the slot empty.
        ArrayList<ItemStack> sample = new ArrayList<>();
        for (Ingredient ingredient : ChainCraftingPlanner.gridIngredients(displayed)) {
            sample.add(ingredient.m_43947_()
                    || ingredient.m_43908_().length == 0
                            ? ItemStack.f_41583_
                            : ingredient.m_43908_()[0].m_255036_(1));
        }
        CraftingRecipe selected = null;
        for (CraftingRecipe candidate : this.candidates(
                level,
                item -> ItemStack.m_150942_(item, target),
                List.of(target))) {
            CraftingRecipe nativeRecipe = this.byId.get(candidate.m_6423_());
            TransientCraftingContainer grid = ChainCraftingPlanner.grid(sample);
            if (!nativeRecipe.m_5818_(grid, level)
                    || !ItemStack.m_150942_(
                            target,
                            nativeRecipe.m_5874_(grid, level.m_9598_())))
                continue;
            if (selected != null && !selected.m_6423_().equals(candidate.m_6423_()))
                return null;
            selected = candidate;
        }
        return selected;
    }

    /**
     * Prefers the binding whose slot ingredients accept all 9 items of the step's grid, and
     * otherwise falls back to the preferred first binding.
     */
    CraftingRecipe recipe(ChainCraftingPlanner.Step step) {
        List<CraftingRecipe> layouts = this.layouts(step.recipe(), step.output());
        for (CraftingRecipe layout : layouts) {
            List<Ingredient> grid = this.grid(layout);
            boolean matches = true;
            for (int slot = 0; slot < 9; slot++) {
                if (!grid.get(slot).test(step.grid().get(slot))) {
                    matches = false;
                    break;
                }
            }
            if (matches)
                return layout;
        }
        return layouts.isEmpty() ? null : layouts.get(0);
    }

    List<CraftingRecipe> layouts(ResourceLocation id, ItemStack target) {
        // Unknown or unsupported ids give an empty list, not null.
        CraftingRecipe recipe = this.byId.get(id);
        return recipe == null ? List.of() : this.bind(recipe, target);
    }

    public static synchronized void clear() {
        // Drops every cached index for every manager and level.
        LIVE.clear();
    }
}
