/*
 * Turns a recipe into per-slot ingredient domains, then searches stock for concrete stacks that
 * fill every occupied slot at once. domains takes the recipe's own declaration when the placed
 * grid realizes it: shaped recipes at every offset and mirror, shapeless recipes by backtracking,
 * and other recipes through ChainCraftingPlanner.gridIngredients. If that fails, it falls back to
 * exact per-slot matches. bind indexes the relevant stock by item and tag and gathers up to 32
 * candidates per slot, and allocate backtracks over the slots with the fewest candidates first,
 * reserving counts so no stock is promised twice. Both searches give up after 512 recursive calls.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Expansion of native inputs to compatible materials declared by the original
 * recipe. Physical stock is assigned per slot and only assignments that satisfy
 * the whole grid are accepted.
 */
public final class NativeCraftingInputs {

    /**
     * Only static members; never instantiated.
     */
    private NativeCraftingInputs() {}

    /** Identity key of an item and its tag. */
    private static final class StackKey {

        final Item item;
        final CompoundTag tag;
        final int hash;

        StackKey(ItemStack stack) {
            item = stack.m_41720_();
            tag = stack.m_41783_();
            // Item is hashed by identity and compared with ==, and the tag is compared with
            // Objects.equals, so equals and hashCode agree and a null tag is handled.
            hash = 31 * System.identityHashCode(item) + Objects.hashCode(tag);
        }

        static StackKey of(ItemStack stack) {
            return new StackKey(stack);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object value) {
            return value instanceof StackKey other && item == other.item && Objects.equals(tag, other.tag);
        }
    }

    /** Keep a concrete NBT-preserving item, not just its identity. */
    private record Choice(ItemStack item, StackKey key) {}

    /**
     * Sums stock per StackKey and keeps one Choice per kept stock entry. Duplicates with the same
     * key remain separate Choices, and bind's per-slot unique set collapses them.
     */
    private static final class StockIndex {

        final Map<StackKey, Long> counts = new HashMap<>();
        final List<Choice> variants;

        StockIndex(List<ItemStack> stock, List<Ingredient> ingredients) {
            // Identity-based set of items listed by the ingredients, used to skip unrelated stock.
            Set<Item> relevant = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Ingredient ingredient : ingredients) {
                // If any ingredient's class is not exactly Ingredient, relevant becomes null and
                // every non-empty stock entry is indexed.
                if (ingredient.getClass() != Ingredient.class) {
                    relevant = null;
                    break;
                }
                for (ItemStack item : ingredient.m_43908_()) {
                    relevant.add(item.m_41720_());
                }
            }
            ArrayList<Choice> physical = new ArrayList<>();
            for (ItemStack item : stock) {
                if (item.m_41619_() || relevant != null && !relevant.contains(item.m_41720_())) continue;
                var key = StackKey.of(item);
                // Summed as long, so many large stacks of one key cannot overflow an int total.
                counts.merge(key, (long) item.m_41613_(), Long::sum);
                physical.add(new Choice(item.m_41777_(), key));
            }
            variants = List.copyOf(physical);
        }

        /**
         * Keys absent from stock count as 0, so any candidate that needs stock is skipped.
         */
        long count(StackKey key) {
            return counts.getOrDefault(key, 0L);
        }
    }

    /** Recipes with remainders or damageable inputs prefer native crafting. */
    public static boolean prefersNative(CraftingRecipe recipe, List<ItemStack> inputs) {
        // True when CraftingCompatibility.recipeOwnsRemainders says so, or when any non-empty
        // input has a crafting remainder or a positive m_41776_.
        return CraftingCompatibility.recipeOwnsRemainders(recipe) ||
                inputs.stream().anyMatch(item -> !item.m_41619_() &&
                        (item.hasCraftingRemainingItem() || item.m_41776_() > 0));
    }

    /**
     * When {@code maximum} is requested, native crafting is preferred only if
     * every route and choice resolves to this recipe.
     */
    public static boolean prefersNative(CraftingRecipe recipe, List<ItemStack> inputs,
                                        ChainCraftingPlan.Options options, boolean maximum) {
        // With maximum set, there may be at most one choice, and every route and choice must equal
        // this recipe's id. With no routes and no choices, allMatch on the empty stream is true.
        return prefersNative(recipe, inputs) &&
                (!maximum || options.choices().size() <= 1 &&
                        Stream.concat(options.routes().stream(), options.choices().values().stream())
                                .allMatch(route -> route.equals(recipe.m_6423_())));
    }

    /**
     * declared is true when the ingredients come from the recipe's own declaration; add then
     * rejects same-item fallbacks that fail the domain.
     */
    record Domains(List<Ingredient> ingredients, boolean declared) {}

    /** Prefer the declaration whose shape the placed contents realize, else exact slots. */
    static Domains domains(CraftingRecipe recipe, List<ItemStack> original) {
        // Any RuntimeException from declaredDomains is swallowed, and the exact fallback is used.
        try {
            var declared = declaredDomains(recipe, original);
            if (declared != null) return new Domains(declared, true);
        } catch (RuntimeException ignored) {}
        return new Domains(original.stream()
                .map(item -> item.m_41619_() ? Ingredient.f_43901_ :
                        DynamicCraftingRecipes.exact(item)).toList(), false);
    }

    private static List<Ingredient> declaredDomains(CraftingRecipe recipe, List<ItemStack> original) {
        recipe = DynamicCraftingRecipes.nativeRecipe(recipe);
        var result = new ArrayList<Ingredient>(Collections.nCopies(9, Ingredient.f_43901_));
        // Only shapes up to 3x3 are placed. For example, a shape 2 wide and 1 tall gives y in 0..2
        // and x in 0..1, so 6 offsets each tried unmirrored and mirrored.
        if (recipe instanceof ShapedRecipe shaped && shaped.m_44220_() <= 3 && shaped.m_44221_() <= 3) {
            for (int y = 0; y <= 3 - shaped.m_44221_(); y++) {
                for (int x = 0; x <= 3 - shaped.m_44220_(); x++) {
                    for (int mirror = 0; mirror < 2; mirror++) {
                        Collections.fill(result, Ingredient.f_43901_);
                        for (int row = 0; row < shaped.m_44221_(); row++) {
                            for (int column = 0; column < shaped.m_44220_(); column++) {
                                // Grid slot is x+column+(y+row)*3. Mirrored placement reads
                                // columns from the right: with width 2, column 0 reads index
                                // 1+row*2.
                                result.set(x + column + (y + row) * 3,
                                        shaped.m_7527_().get((mirror == 0 ? column :
                                                shaped.m_44220_() - column - 1) + row * shaped.m_44220_()));
                            }
                        }
                        // The first placement that fits wins, and later offsets are not tried.
                        if (fits(result, original)) return List.copyOf(result);
                    }
                }
            }
            // A shaped recipe with no fitting placement returns null without trying
            // gridIngredients.
            return null;
        }
        if (recipe instanceof ShapelessRecipe) {
            // Empty ingredients are dropped, and the rest must match the non-empty placed items
            // one for one.
            var ingredients = recipe.m_7527_().stream().filter(i -> !i.m_43947_()).toList();
            if (ingredients.size() > 9 || ingredients.size() !=
                    original.stream().filter(i -> !i.m_41619_()).count()) return null;
            return associate(ingredients, original, result, 0, new int[]{512}) ? List.copyOf(result) : null;
        }

        // Other recipe kinds use their grid ingredients as listed, with no shifting or mirroring.
        result = new ArrayList<>(ChainCraftingPlanner.gridIngredients(recipe));
        return fits(result, original) ? List.copyOf(result) : null;
    }

    private static boolean fits(List<Ingredient> ingredients, List<ItemStack> original) {
        for (int slot = 0; slot < 9; slot++) {
            // A slot must be empty in the domain exactly when it is empty in the placed grid, and
            // each non-empty slot must pass its ingredient's test.
            if (ingredients.get(slot).m_43947_() != original.get(slot).m_41619_()) return false;
            if (!original.get(slot).m_41619_() && !ingredients.get(slot).test(original.get(slot).m_41777_())) return false;
        }
        return true;
    }

    /**
     * Gives ingredient cursor to a non-empty slot that is still unclaimed (still f_43901_) and
     * accepts its item, then recurses, undoing the claim on failure. budget is shared across the
     * whole search.
     */
    private static boolean associate(List<Ingredient> ingredients, List<ItemStack> original,
                                     List<Ingredient> result, int cursor, int[] budget) {
        // The budget is decremented before the success check, so once it is spent even a complete
        // assignment fails.
        if (--budget[0] < 0) return false;
        if (cursor == ingredients.size()) return true;
        var ingredient = ingredients.get(cursor);
        for (int slot = 0; slot < 9; slot++) {
            if (!result.get(slot).m_43947_() || original.get(slot).m_41619_() ||
                    !ingredient.test(original.get(slot).m_41777_())) continue;
            result.set(slot, ingredient);
            if (associate(ingredients, original, result, cursor + 1, budget)) return true;
            result.set(slot, Ingredient.f_43901_);
        }
        return false;
    }

    /**
     * Binds the layout's grid to available stock within the recipe's domains.
     * Returns null when no assignment satisfies the whole grid.
     */
    public static NativeCraftingLayout bind(CraftingRecipe recipe, NativeCraftingLayout layout,
                                            List<ItemStack> stock) {
        try {
            // Nothing is held, so every occupied slot must be met entirely from stock.
            var bound = bind(domains(recipe, layout.grid()), layout.grid(),
                    Collections.nCopies(9, ItemStack.f_41583_), stock);
            return bound == null ? null :
                    new NativeCraftingLayout(layout.recipe(), layout.target(), bound);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    static List<ItemStack> bind(Domains domains, List<ItemStack> wanted, List<ItemStack> held,
                                List<ItemStack> stock) {
        // Admits every complete assignment.
        return bind(domains, wanted, held, stock, grid -> true);
    }

    static List<ItemStack> bind(Domains domains, List<ItemStack> wanted, List<ItemStack> held,
                                List<ItemStack> stock, Predicate<List<ItemStack>> admitted) {
        var indexed = new StockIndex(stock, domains.ingredients());
        var choices = new ArrayList<List<Choice>>();
        var positions = new ArrayList<Integer>();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack input = wanted.get(slot);
            var alternatives = new ArrayList<Choice>();
            var unique = new HashSet<StackKey>();
            // Candidates are ordered held stack, then the wanted input itself, then stock
            // variants, and unique keeps only the first per key. Because allocate tries them in
            // order, held and wanted items come first.
            if (!input.m_41619_()) {
                add(alternatives, unique, held.get(slot), null, input,
                        domains.ingredients().get(slot), domains.declared());
                add(alternatives, unique, input, null, input,
                        domains.ingredients().get(slot), domains.declared());
                for (var available : indexed.variants) {
                    add(alternatives, unique, available.item(), available.key(), input,
                            domains.ingredients().get(slot), domains.declared());
                    // At most 32 candidates per slot; stock variants past that are never tried.
                    if (alternatives.size() >= 32) break;
                }
                // Only occupied slots are searched. Empty slots keep an empty candidate list and
                // f_41583_ in the result.
                positions.add(slot);
            }
            choices.add(alternatives);
        }

        // Slots with the fewest candidates go first, so dead ends show early; the stable sort
        // keeps slot order among ties.
        positions.sort(Comparator.comparingInt(slot -> choices.get(slot).size()));
        var result = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
        return allocate(positions, choices, wanted, held, indexed, result, new HashMap<>(), 0,
                new int[]{512}, admitted) ? List.copyOf(result) : null;
    }

    private static void add(List<Choice> choices, Set<StackKey> unique, ItemStack candidate, StackKey knownKey,
                            ItemStack wanted, Ingredient domain, boolean declared) {
        // A candidate that fails the domain is still admitted when the domains are not declared
        // and it matches wanted by m_150942_.
        if (candidate.m_41619_() || !domain.test(candidate.m_41777_()) &&
                (declared || !ItemStack.m_150942_(candidate, wanted))) return;
        var key = knownKey == null ? StackKey.of(candidate) : knownKey;
        // Each Choice carries the candidate resized to wanted's m_41613_.
        if (unique.add(key)) choices.add(new Choice(candidate.m_255036_(wanted.m_41613_()), key));
    }

    private static boolean allocate(List<Integer> positions, List<List<Choice>> choices,
                                    List<ItemStack> wanted, List<ItemStack> held, StockIndex stock,
                                    List<ItemStack> result, Map<StackKey, Integer> reserved,
                                    int cursor, int[] budget, Predicate<List<ItemStack>> admitted) {
        if (--budget[0] < 0) return false;
        // admitted sees only complete assignments.
        if (cursor == positions.size()) return admitted.test(result);
        int slot = positions.get(cursor);
        for (var candidate : choices.get(slot)) {
            // needed is what stock must supply after the held stack covers part of the slot. With
            // wanted 4 and 3 of the same item held, needed is 1; with 6 held it is 0.
            int needed = wanted.get(slot).m_41613_() - (ItemStack.m_150942_(candidate.item(), held.get(slot)) ?
                    Math.min(wanted.get(slot).m_41613_(), held.get(slot).m_41613_()) : 0);
            int used = reserved.getOrDefault(candidate.key(), 0);
            // Held or wanted candidates whose key is absent from stock pass only when needed is 0.
            if (stock.count(candidate.key()) - used < needed) continue;
            result.set(slot, candidate.item());
            // Reservations accumulate per key across slots, so two slots cannot both draw the same
            // units.
            if (needed > 0) reserved.put(candidate.key(), used + needed);
            if (allocate(positions, choices, wanted, held, stock, result, reserved, cursor + 1, budget, admitted)) return true;
            if (needed > 0) {
                // On backtrack the reservation is restored, and an entry is removed when it was 0,
                // so the map holds only positive counts.
                if (used == 0) reserved.remove(candidate.key());
                else reserved.put(candidate.key(), used);
            }
        }
        // The slot is cleared before failing upward, so abandoned branches leave no candidate
        // behind.
        result.set(slot, ItemStack.f_41583_);
        return false;
    }
}
