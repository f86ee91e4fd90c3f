/*
 * Immutable description of a recipe id, a target reduced to size 1, and a nine-slot grid,
 * validated and copied on construction. key and signature give string identities, the first from
 * recipe and target only and the second also from every grid stack. prove runs the native recipe's
 * match and assemble on a copy of the grid and exposes exact per-slot ingredients only when the
 * result is consistent. displayed builds a one-per-slot layout from inventory, and write and read
 * carry a layout over a FriendlyByteBuf with each slot's count sent after its stack.
 */
package org.galrora.chaincrafting.common.crafting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.galrora.chaincrafting.api.DynamicCraftingRecipeAdapter;

/**
 * A recipe, its count-one target and the 3x3 grid of inputs for native crafting.
 */
public record NativeCraftingLayout(ResourceLocation recipe, ItemStack target, List<ItemStack> grid) {

    public NativeCraftingLayout(ResourceLocation recipe, ItemStack target, List<ItemStack> grid) {
        // Rejects a null recipe, an m_41619_ target, a grid not of size 9, an all-empty grid, or
        // any non-empty slot whose m_41613_ exceeds m_41741_.
        if (recipe == null || target.m_41619_() || grid.size() != 9 ||
                grid.stream().allMatch(ItemStack::m_41619_) ||
                grid.stream().anyMatch(item -> !item.m_41619_() && item.m_41613_() > item.m_41741_())) {
            throw new IllegalArgumentException("Invalid native crafting layout");
        }
        target = target.m_255036_(1);
        // Stream.toList makes the stored grid unmodifiable.
        grid = grid.stream().map(ItemStack::m_41777_).toList();
        this.recipe = recipe;
        this.target = target;
        this.grid = grid;
    }

    public String key() {
        // The grid is left out, so layouts differing only in their grid share a key; signature
        // tells them apart.
        return recipe + "|" + ChainCraftingPlan.itemChoice(target);
    }

    /** NBT-sensitive identity of a stack. */
    private static String stackKey(ItemStack item) {
        // Name-based UUID over the UTF-8 bytes of the m_41739_ string, so equal strings always
        // give equal keys.
        return UUID.nameUUIDFromBytes(item.m_41739_(new CompoundTag()).toString()
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String signature() {
        // reduce starts from "" and prepends ":", so the grid part reads ":k1:k2...:k9".
        return recipe + "|" + stackKey(target) + "|" + grid.stream()
                .map(NativeCraftingLayout::stackKey).reduce("", (a, b) -> a + ":" + b);
    }

    public boolean sameGrid(NativeCraftingLayout other) {
        // The target is compared with m_150942_, while each grid slot uses the stricter m_41728_.
        if (!recipe.equals(other.recipe) || !ItemStack.m_150942_(target, other.target)) return false;
        for (int slot = 0; slot < 9; slot++) {
            if (!ItemStack.m_41728_(grid.get(slot), other.grid.get(slot))) return false;
        }
        return true;
    }

    DynamicCraftingRecipeAdapter.Layout prove(Level level, CraftingRecipe nativeRecipe) {
        // Only layouts with exactly one item in every occupied slot can be proven.
        if (grid.stream().anyMatch(item -> !item.m_41619_() && item.m_41613_() != 1)) return null;
        if (CraftingCompatibility.dynamic(nativeRecipe) == null) return null;
        // Vanilla special recipes are only proven for vanilla target and grid items.
        if (VanillaSpecialCrafting.INSTANCE.supports(nativeRecipe) &&
                (!VanillaSpecialCrafting.vanilla(target.m_41720_()) ||
                        grid.stream().anyMatch(item -> !item.m_41619_() && !VanillaSpecialCrafting.vanilla(item.m_41720_())))) return null;
        // Match and assemble run on this copy, and each copied slot is checked against grid
        // afterwards, so a recipe that altered any slot during these calls is rejected.
        var copy = ChainCraftingPlanner.grid(grid);
        if (!nativeRecipe.m_5818_(copy, level)) return null;
        var output = nativeRecipe.m_5874_(copy, level.m_9598_());
        // The output must be non-empty, within its m_41741_, and the same item as target by
        // m_150942_.
        if (output.m_41619_() || output.m_41613_() > output.m_41741_() ||
                !ItemStack.m_150942_(target, output)) return null;
        for (int slot = 0; slot < 9; slot++) {
            if (!ItemStack.m_41728_(grid.get(slot), copy.m_8020_(slot))) return null;
        }
        // Only the proven layout is exposed, as exact per-slot ingredients.
        return new DynamicCraftingRecipeAdapter.Layout(grid.stream()
                .map(item -> item.m_41619_() ? Ingredient.f_43901_ :
                        DynamicCraftingRecipes.exact(item)).toList(), output);
    }

    /** Count-one layout from inventory contents, falling back to each ingredient's first item. */
    public static NativeCraftingLayout displayed(CraftingRecipe recipe, ItemStack target,
                                                 List<ItemStack> inventory) {
        if (target.m_41619_() || !ChainCraftingPlanner.nativeSupported(recipe)) return null;
        List<Ingredient> ingredients;
        try {
            ingredients = ChainCraftingPlanner.gridIngredients(recipe);
        } catch (RuntimeException invalid) {
            return null;
        }
        if (ingredients.stream().allMatch(Ingredient::m_43947_)) return null;
        // Entries of this mapped list are decremented with m_41774_(1) as slots claim them, so
        // repeated ingredients draw the same entry down before moving on.
        var stock = inventory.stream().map(ItemStack::m_41777_).toList();
        var grid = new ArrayList<ItemStack>();
        for (var ingredient : ingredients) {
            if (ingredient.m_43947_()) {
                grid.add(ItemStack.f_41583_);
                continue;
            }
            var available = stock.stream().filter(item -> !item.m_41619_() && ingredient.test(item))
                    .findFirst().orElse(ItemStack.f_41583_);
            // Without matching stock, the ingredient's first listed item is used; if nothing is
            // listed, the whole layout is null.
            ItemStack sample = !available.m_41619_() ? available.m_255036_(1) :
                    ingredient.m_43908_().length == 0 ? ItemStack.f_41583_ : ingredient.m_43908_()[0].m_255036_(1);
            if (sample.m_41619_()) return null;
            if (!available.m_41619_()) available.m_41774_(1);
            grid.add(sample);
        }
        return new NativeCraftingLayout(recipe.m_6423_(), target, grid);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130085_(recipe);
        buffer.m_130055_(target);
        for (var item : grid) {
            // Each slot is written as a stack of size 0 or 1, and its real m_41613_ follows
            // separately through m_130130_.
            buffer.m_130055_(item.m_255036_(item.m_41619_() ? 0 : 1));
            buffer.m_130130_(item.m_41613_());
        }
    }

    public static NativeCraftingLayout read(FriendlyByteBuf buffer) {
        var id = buffer.m_130281_();
        var target = buffer.m_130267_();
        var grid = new ArrayList<ItemStack>();
        for (int slot = 0; slot < 9; slot++) {
            var item = buffer.m_130267_();
            // ChainCraftingCosts.number reads the count with Integer.MAX_VALUE as its bound.
            int count = ChainCraftingCosts.number(buffer, Integer.MAX_VALUE);
            // An empty stack must come with count 0, and a non-empty one with a non-zero count.
            if (item.m_41619_() != (count == 0)) {
                throw new IllegalArgumentException("Invalid native input count");
            }
            item.m_41764_(count);
            grid.add(item);
        }
        // The constructor validates the decoded layout again, so a bad grid or target from the
        // buffer throws IllegalArgumentException.
        return new NativeCraftingLayout(id, target, grid);
    }
}
