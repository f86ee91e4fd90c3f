/*
 * Wraps native crafting recipes in fixed 3x3 shaped recipes, one per layout supplied by a
 * DynamicCraftingRecipeAdapter, while matching, result and remainders are still decided by the
 * native recipe. bindAll builds the list of bound recipes. For recipes supported by
 * VanillaSpecialCrafting, it also adds merged recipes whose slots accept any of several
 * ingredients. ExactIngredient and ChoiceIngredient are the layout ingredients that compare with
 * m_150942_ or accept alternatives, and nativeRecipe unwraps a bound recipe back to its producer.
 */
package org.galrora.chaincrafting.common.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

import org.galrora.chaincrafting.api.DynamicCraftingRecipeAdapter;

/** Binds dynamic crafting layouts to their native recipes as 3x3 shaped recipes. */
final class DynamicCraftingRecipes {

    private DynamicCraftingRecipes() {
    }

    /** Return the real producer used by native execution and item prediction. */
    static CraftingRecipe nativeRecipe(CraftingRecipe recipe) {
        // A recipe that is not bound is returned as it is, so callers can unwrap any recipe
        // without checking first.
        return recipe instanceof Bound bound ? bound.nativeRecipe : recipe;
    }

    static boolean bound(CraftingRecipe recipe) {
        return recipe instanceof Bound;
    }

    /** Binds a native recipe to one fixed 3x3 layout. */
    static CraftingRecipe bind(CraftingRecipe nativeRecipe, DynamicCraftingRecipeAdapter.Layout layout) {
        return new Bound(nativeRecipe, layout);
    }

    /**
     * Binds every layout. For recipes supported by VanillaSpecialCrafting, layouts with the same
     * output count and empty-slot mask are additionally merged into one recipe with choice
     * ingredients, placed before the concrete layouts.
     */
    static List<CraftingRecipe> bindAll(CraftingRecipe nativeRecipe,
                                        List<DynamicCraftingRecipeAdapter.Layout> layouts) {
        var result = new ArrayList<CraftingRecipe>();
        var groups = new LinkedHashMap<String, List<DynamicCraftingRecipeAdapter.Layout>>();
        for (var layout : layouts) {
            // The key is the output count plus one digit per slot from m_43947_. For example, an
            // output count of 4 where only the first two slots map to 1 gives 4:110000000.
            String mask = layout.output().m_41613_() + ":" + layout.grid().stream()
                    .map(ingredient -> ingredient.m_43947_() ? "0" : "1")
                    .reduce("", String::concat);
            // LinkedHashMap keeps groups in first-seen order, so merged recipes follow the order
            // of the layouts.
            groups.computeIfAbsent(mask, ignored -> new ArrayList<>()).add(layout);
        }
        for (var group : groups.values()) {
            // Merging needs at least two layouts with the same key and a recipe supported by
            // VanillaSpecialCrafting.
            if (group.size() <= 1 || !VanillaSpecialCrafting.INSTANCE.supports(nativeRecipe)) continue;
            var grid = new ArrayList<Ingredient>();
            boolean mixed = false;
            // Reads slots 0 to 8, so every layout grid needs nine entries.
            for (int slot = 0; slot < 9; slot++) {
                var choices = new LinkedHashMap<String, Ingredient>();
                for (var layout : group) {
                    var ingredient = layout.grid().get(slot);
                    // Ingredients are deduplicated by their m_43942_ JSON text, keeping the first
                    // one seen.
                    choices.putIfAbsent(ingredient.m_43942_().toString(), ingredient);
                }
                // A slot with one distinct ingredient keeps that ingredient. Several distinct ones
                // become a ChoiceIngredient.
                grid.add(choices.size() == 1 ? choices.values().iterator().next() :
                        new ChoiceIngredient(List.copyOf(choices.values())));
                mixed |= choices.size() > 1;
            }
            // A group whose layouts agree in every slot adds no merged recipe. A merged recipe
            // takes the output of the group's first layout.
            if (mixed) result.add(bind(nativeRecipe,
                    new DynamicCraftingRecipeAdapter.Layout(grid, group.get(0).output())));
        }
        // Every layout is also bound on its own, after all merged recipes, including layouts that
        // were merged.
        for (var layout : layouts) result.add(bind(nativeRecipe, layout));
        return result;
    }

    static Ingredient exact(ItemStack stack) {
        return new ExactIngredient(stack);
    }

    private static final class ExactIngredient extends Ingredient {

        private final ItemStack example;

        ExactIngredient(ItemStack source) {
            // The parent gets a single-item value of the source, but test compares against example
            // with m_150942_.
            super(Stream.of(new Ingredient.ItemValue(source.m_255036_(1))));
            this.example = source.m_255036_(1);
        }

        @Override
        public boolean test(ItemStack stack) {
            return stack != null && ItemStack.m_150942_(example, stack);
        }

        @Override
        public boolean isSimple() {
            return false;
        }

        @Override
        public JsonElement m_43942_() {
            var json = new com.google.gson.JsonObject();
            json.addProperty("item", net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(
                    example.m_41720_()).toString());
            // The NBT is included so exact ingredients of the same item serialize differently.
            json.addProperty("chain_exact_nbt", example.m_41783_() == null ? "" : example.m_41783_().toString());
            return json;
        }
    }

    private static final class ChoiceIngredient extends Ingredient {

        private final List<Ingredient> choices;

        ChoiceIngredient(List<Ingredient> choices) {
            // The parent lists the m_43908_ items of all choices, flattened, while test asks each
            // choice in turn.
            super(choices.stream().flatMap(ingredient -> Arrays.stream(ingredient.m_43908_()))
                    .map(stack -> new Ingredient.ItemValue(stack.m_255036_(1))));
            this.choices = choices;
        }

        @Override
        public boolean test(ItemStack stack) {
            return choices.stream().anyMatch(choice -> choice.test(stack));
        }

        @Override
        public boolean isSimple() {
            return false;
        }

        @Override
        public JsonElement m_43942_() {
            // Serializes as a JSON array of each choice's m_43942_ output, in choice order.
            var json = new JsonArray();
            choices.forEach(choice -> json.add(choice.m_43942_()));
            return json;
        }
    }

    private static final class Bound extends ShapedRecipe {

        final CraftingRecipe nativeRecipe;
        final List<Ingredient> layout;

        Bound(CraftingRecipe nativeRecipe, DynamicCraftingRecipeAdapter.Layout layout) {
            // Carries over the native recipe's m_6423_, m_6076_ and m_245232_ values, with a 3x3
            // size, the layout ingredients and an m_41777_ copy of the layout output.
            super(nativeRecipe.m_6423_(), nativeRecipe.m_6076_(), nativeRecipe.m_245232_(),
                    3, 3, NonNullList.m_122783_(Ingredient.f_43901_, layout.grid().toArray(Ingredient[]::new)),
                    layout.output().m_41777_());
            // Unwrapping again makes a bound recipe built from another bound recipe point at the
            // innermost native recipe.
            this.nativeRecipe = nativeRecipe(nativeRecipe);
            this.layout = layout.grid();
        }

        @Override
        public boolean m_5818_(CraftingContainer grid, Level level) {
            // Only 9-slot grids can match a layout.
            if (grid.m_6643_() != 9) return false;
            for (int slot = 0; slot < 9; slot++)
                if (!layout.get(slot).test(grid.m_8020_(slot))) return false;
            // The layout only gates the slots; match and output must both come from the native recipe.
            return nativeRecipe.m_5818_(grid, level) &&
                    ItemStack.m_41728_(nativeRecipe.m_5874_(grid, level.m_9598_()),
                            m_8043_(level.m_9598_()));
        }

        @Override
        public ItemStack m_5874_(CraftingContainer grid, net.minecraft.core.RegistryAccess access) {
            // The result comes from the native recipe for the actual grid, not from the stored
            // layout output. m_5818_ matches only when the two agree under m_41728_.
            return nativeRecipe.m_5874_(grid, access);
        }

        @Override
        public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
            // Remainders come from the native recipe, so a bound recipe and its native recipe
            // share the same remainder logic.
            return getRemainingItems(grid);
        }

        public NonNullList<ItemStack> getRemainingItems(CraftingContainer grid) {
            return nativeRecipe.m_7457_(grid);
        }
    }
}
