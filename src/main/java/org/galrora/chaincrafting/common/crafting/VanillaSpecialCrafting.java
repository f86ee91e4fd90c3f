/*
 * Rebuilds candidate grids for a fixed set of special recipes by working backwards from the
 * requested target stack. Only grids that the recipe itself accepts and assembles into that target
 * are kept. layouts creates one Builder per call, and build picks a branch by the recipe's exact
 * class and the target's item. Every branch ends in add, directly or through unordered, and add
 * runs the recipe, dedupes and records a Layout. The probe counter (8192) and the 32-layout cap
 * are shared by all branches and helpers within one call.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.DyeableArmorItem;
import net.minecraft.world.item.DyeableHorseArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.crafting.ArmorDyeRecipe;
import net.minecraft.world.item.crafting.BannerDuplicateRecipe;
import net.minecraft.world.item.crafting.BookCloningRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.DecoratedPotRecipe;
import net.minecraft.world.item.crafting.FireworkRocketRecipe;
import net.minecraft.world.item.crafting.FireworkStarFadeRecipe;
import net.minecraft.world.item.crafting.FireworkStarRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.MapCloningRecipe;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.item.crafting.ShieldDecorationRecipe;
import net.minecraft.world.item.crafting.ShulkerBoxColoring;
import net.minecraft.world.item.crafting.SuspiciousStewRecipe;
import net.minecraft.world.item.crafting.TippedArrowRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.WitherRoseBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;

import org.galrora.chaincrafting.api.DynamicCraftingRecipeAdapter;

// Builds layouts for vanilla special crafting recipes by reconstructing the inputs from the target's data.
@SuppressWarnings("java:S6548")
final class VanillaSpecialCrafting implements DynamicCraftingRecipeAdapter {

    static final VanillaSpecialCrafting INSTANCE = new VanillaSpecialCrafting();
    /**
     * supports compares getClass against this set, so a subclass of any listed recipe is not
     * matched.
     */
    private static final Set<Class<?>> PURE = Set.of(
            BannerDuplicateRecipe.class, BookCloningRecipe.class, MapCloningRecipe.class,
            ArmorDyeRecipe.class, ShieldDecorationRecipe.class, ShulkerBoxColoring.class,
            FireworkRocketRecipe.class, FireworkStarRecipe.class, FireworkStarFadeRecipe.class,
            TippedArrowRecipe.class, SuspiciousStewRecipe.class, RepairItemRecipe.class,
            DecoratedPotRecipe.class);

    @Override
    public boolean supports(CraftingRecipe recipe) {
        return PURE.contains(recipe.getClass());
    }

    /**
     * Both tests must hold: the registry lookup for the item must yield "minecraft", and the
     * item's class name must start with that package prefix, which also admits its subpackages.
     */
    static boolean vanilla(Item item) {
        return BuiltInRegistries.f_257033_.m_7981_(item).m_135827_().equals("minecraft") &&
                item.getClass().getName().startsWith("net.minecraft.world.item.");
    }

    @Override
    public List<Layout> layouts(Level level, CraftingRecipe recipe, ItemStack target, List<ItemStack> inputs) {
        Builder builder = new Builder(level, recipe, target, inputs);
        builder.build();
        return List.copyOf(builder.layouts);
    }

    /**
     * Holds the state for one layouts call, so probes, seen and layouts never carry over between
     * requests.
     */
    private static final class Builder {

        final Level level;
        final CraftingRecipe recipe;
        final ItemStack target;
        final List<ItemStack> inputs;
        final List<Layout> layouts = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        int probes;

        Builder(Level level, CraftingRecipe recipe, ItemStack target, List<ItemStack> inputs) {
            this.level = level;
            this.recipe = recipe;
            // Every branch of build reads this m_255036_(1) copy rather than the caller's stack.
            this.target = target.m_255036_(1);
            this.inputs = inputs;
        }

        void add(List<ItemStack> items, Set<Integer> exact) {
            // The probe is counted before any check, even for rejected grids, so probes bounds
            // total work. A list that is not exactly nine long is dropped.
            if (++probes > 8192 || layouts.size() >= 32 || items.size() != 9) {
                return;
            }
            // Before matching, empty slots get count 0 and all others count 1.
            TransientCraftingContainer sample = ChainCraftingPlanner.grid(items.stream()
                    .map(stack -> stack.m_255036_(stack.m_41619_() ? 0 : 1)).toList());
            if (!recipe.m_5818_(sample, level)) {
                return;
            }
            ItemStack output = recipe.m_5874_(sample, level.m_9598_());
            // An output is kept only if it is non-empty, equal to the target by m_150942_, and its
            // m_41613_ does not exceed m_41741_.
            if (output.m_41619_() || !ItemStack.m_150942_(target, output) || output.m_41613_() > output.m_41741_()) {
                return;
            }
            List<Ingredient> grid = new ArrayList<>();
            for (int slot = 0; slot < 9; slot++) {
                ItemStack item = items.get(slot);
                // Slots listed in exact must match the stack as given. Other filled slots accept
                // any stack of the same item, and empty slots get Ingredient.f_43901_. For
                // example, repair marks both tools exact, while dyes in armor stay item-only.
                grid.add(item.m_41619_() ? Ingredient.f_43901_ :
                        exact.contains(slot) ? DynamicCraftingRecipes.exact(item) :
                                Ingredient.m_43929_(item.m_41720_()));
            }
            // The key joins each slot's m_43942_ text behind "|". A grid with the same nine
            // ingredients in the same order is dropped, but the same items in other slots count as
            // distinct.
            String key = grid.stream().map(ingredient -> ingredient.m_43942_().toString()).reduce("", (text, part) -> text + "|" + part);
            if (seen.add(key)) {
                layouts.add(new Layout(grid, output));
            }
        }

        void unordered(Set<Integer> exact, ItemStack... items) {
            // Stacks fill slots from 0 upward and the rest stay empty, so an index in exact is an
            // argument position. More than nine stacks are ignored.
            if (items.length > 9) {
                return;
            }
            ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
            for (int slot = 0; slot < items.length; slot++) {
                grid.set(slot, items[slot]);
            }
            add(grid, exact);
        }

        List<ItemStack> variants(Predicate<ItemStack> test, ItemStack... defaults) {
            ArrayList<ItemStack> result = new ArrayList<>();
            for (ItemStack item : inputs) {
                // Takes at most 32 distinct matching vanilla inputs, compared by m_150942_.
                if (!item.m_41619_() && vanilla(item.m_41720_()) && test.test(item) && result.size() < 32 &&
                        result.stream().noneMatch(old -> ItemStack.m_150942_(old, item))) {
                    result.add(item.m_255036_(1));
                }
            }
            // Defaults skip the vanilla check and the cap, so the result can exceed 32. Each
            // default that passes test ends up present, either itself or as an equal input.
            for (ItemStack item : defaults) {
                if (!item.m_41619_() && test.test(item) && result.stream().noneMatch(old -> ItemStack.m_150942_(old, item))) {
                    result.add(item.m_255036_(1));
                }
            }
            return result;
        }

        void build() {
            if (!vanilla(target.m_41720_())) {
                return;
            }
            // A map target carrying map_scale_direction or map_to_lock data gets no layouts from
            // any branch.
            if (target.m_150930_(Items.f_42573_) && target.m_41782_() &&
                    (target.m_41783_().m_128441_("map_scale_direction") || target.m_41783_().m_128441_("map_to_lock"))) {
                return;
            }
            // Each branch needs both the exact recipe class and a fitting target. A class paired
            // with an unfitting target falls through every branch and yields nothing.
            if (recipe.getClass() == BannerDuplicateRecipe.class && target.m_41720_() instanceof BannerItem) {
                ItemStack blank = new ItemStack(target.m_41720_());
                // The decorated target and a new stack of the same item, both exact, go in slots 0
                // and 1.
                unordered(Set.of(0, 1), target, blank);
            } else if (recipe.getClass() == BookCloningRecipe.class && target.m_150930_(Items.f_42615_) && target.m_41782_()) {
                int generation = WrittenBookItem.m_43473_(target);
                // Only generations 1 and 2 have a source one step lower. For generation 2,
                // original and initial both carry 1 and variants merges them. For generation 1,
                // original carries 0 and initial has the key removed, giving two sources.
                if (generation < 1 || generation > 2) {
                    return;
                }
                ItemStack original = target.m_41777_();
                original.m_41784_().m_128405_("generation", generation - 1);
                ItemStack initial = original.m_41777_();
                if (generation == 1) {
                    initial.m_41784_().m_128473_("generation");
                }
                for (ItemStack book : variants(stack -> stack.m_150930_(Items.f_42615_), original, initial)) {
                    // The source book is exact in slot 0, and the second stack is item-only.
                    unordered(Set.of(0), book, new ItemStack(Items.f_42614_));
                }
            } else if (recipe.getClass() == MapCloningRecipe.class && target.m_150930_(Items.f_42573_)) {
                // The target map itself is the exact source, paired with one item-only stack.
                unordered(Set.of(0), target, new ItemStack(Items.f_42676_));
            } else if (recipe.getClass() == TippedArrowRecipe.class && target.m_150930_(Items.f_42738_)) {
                ItemStack potion = new ItemStack(Items.f_42739_);
                // Both kinds of potion data are read from the target and written onto the new
                // potion, so this default source carries the target's contents.
                PotionUtils.m_43549_(potion, PotionUtils.m_43579_(target));
                PotionUtils.m_43552_(potion, PotionUtils.m_43571_(target));
                for (ItemStack source : variants(stack -> stack.m_150930_(Items.f_42739_), potion)) {
                    // Eight copies of one item surround the source in slot 4, the only exact slot.
                    ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, new ItemStack(Items.f_42412_)));
                    grid.set(4, source);
                    add(grid, Set.of(4));
                }
            } else if (recipe.getClass() == FireworkRocketRecipe.class && target.m_150930_(Items.f_42688_)) {
                CompoundTag fireworks = target.m_41737_("Fireworks");
                if (fireworks == null) {
                    return;
                }
                int flight = fireworks.m_128445_("Flight");
                // Flight must be 1 to 3. The grid holds one base stack, then flight copies of
                // f_42403_, then one star per explosion. For example, flight 2 with three
                // explosions gives six stacks with slots 3, 4 and 5 exact. Flight 3 with six
                // explosions gives ten stacks, and unordered drops them.
                if (flight < 1 || flight > 3) {
                    return;
                }
                ArrayList<ItemStack> items = new ArrayList<>();
                HashSet<Integer> exact = new HashSet<>();
                items.add(new ItemStack(Items.f_42516_));
                for (int i = 0; i < flight; i++) {
                    items.add(new ItemStack(Items.f_42403_));
                }
                ListTag explosions = fireworks.m_128437_("Explosions", 10);
                for (int i = 0; i < explosions.size(); i++) {
                    ItemStack star = new ItemStack(Items.f_42689_);
                    star.m_41784_().m_128365_("Explosion", explosions.m_128728_(i).m_6426_());
                    // The index is recorded before the add, so it names the slot where this star
                    // lands.
                    exact.add(items.size());
                    items.add(star);
                }
                unordered(exact, items.toArray(ItemStack[]::new));
            } else if (recipe.getClass() == FireworkStarRecipe.class && target.m_150930_(Items.f_42689_)) {
                star();
            } else if (recipe.getClass() == FireworkStarFadeRecipe.class && target.m_150930_(Items.f_42689_)) {
                fade();
            } else if (recipe.getClass() == ArmorDyeRecipe.class &&
                    (target.m_41720_().getClass() == DyeableArmorItem.class ||
                            target.m_41720_().getClass() == DyeableHorseArmorItem.class)) {
                armor();
            } else if (recipe.getClass() == RepairItemRecipe.class && target.isRepairable()) {
                repair();
            } else if (recipe.getClass() == ShieldDecorationRecipe.class && target.m_150930_(Items.f_42740_)) {
                shield();
            } else if (recipe.getClass() == ShulkerBoxColoring.class && target.m_41720_().getClass() == BlockItem.class &&
                    Block.m_49814_(target.m_41720_()).getClass() == ShulkerBoxBlock.class) {
                shulker();
            } else if (recipe.getClass() == SuspiciousStewRecipe.class && target.m_150930_(Items.f_42718_)) {
                // Scans the whole item registry. Each vanilla flower or wither rose item in tag
                // f_13145_ gives one four-stack grid with no exact slots, and the three fixed
                // stacks are shared by all of them.
                for (Item item : BuiltInRegistries.f_257033_) {
                    if (vanilla(item) && item.getClass() == BlockItem.class &&
                            (Block.m_49814_(item).getClass() == FlowerBlock.class ||
                                    Block.m_49814_(item).getClass() == WitherRoseBlock.class) &&
                            item.m_7968_().m_204117_(ItemTags.f_13145_)) {
                        unordered(Set.of(), new ItemStack(Items.f_41952_), new ItemStack(Items.f_41953_),
                                new ItemStack(Items.f_42399_), new ItemStack(item));
                    }
                }
            } else if (recipe.getClass() == DecoratedPotRecipe.class && target.m_150930_(Items.f_271478_)) {
                DecoratedPotBlockEntity.Decorations decorations = DecoratedPotBlockEntity.Decorations.m_284207_(BlockItem.m_186336_(target));
                ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
                // The four decoration items go in slots 1, 3, 5 and 7, the edge centres of the
                // grid, as item-only ingredients.
                grid.set(1, new ItemStack(decorations.f_283886_()));
                grid.set(3, new ItemStack(decorations.f_283809_()));
                grid.set(5, new ItemStack(decorations.f_283873_()));
                grid.set(7, new ItemStack(decorations.f_283810_()));
                add(grid, Set.of());
            }
        }

        void star() {
            CompoundTag explosion = target.m_41737_("Explosion");
            // Only stars without FadeColors are rebuilt here; fade handles the rest. The grid gets
            // a base stack, a shape item chosen by Type, optional Trail and Flicker items, then
            // one dye per color.
            if (explosion == null || explosion.m_128441_("FadeColors")) {
                return;
            }
            ArrayList<ItemStack> items = new ArrayList<>();
            items.add(new ItemStack(Items.f_42403_));
            // Type 0 adds no shape item, and any Type outside 0 to 4 gives no layout.
            switch (explosion.m_128445_("Type")) {
                case 0 -> {
                }
                case 1 -> items.add(new ItemStack(Items.f_42613_));
                case 2 -> items.add(new ItemStack(Items.f_42587_));
                case 3 -> {
                    List<Item> heads = List.of(Items.f_42678_, Items.f_42679_, Items.f_42682_,
                            Items.f_42680_, Items.f_42683_, Items.f_42681_, Items.f_260451_);
                    // Uses the first listed head found in inputs, falling back to the first head
                    // in the list.
                    Item head = inputs.stream().filter(item -> heads.contains(item.m_41720_()))
                            .map(ItemStack::m_41720_).findFirst().orElse(Items.f_42678_);
                    items.add(new ItemStack(head));
                }
                case 4 -> items.add(new ItemStack(Items.f_42402_));
                default -> {
                    return;
                }
            }
            if (explosion.m_128471_("Trail")) {
                items.add(new ItemStack(Items.f_42415_));
            }
            if (explosion.m_128471_("Flicker")) {
                items.add(new ItemStack(Items.f_42525_));
            }
            // colors fails on an empty list, an unknown color value or more than nine stacks, and
            // then nothing is tried.
            if (!colors(items, explosion.m_128465_("Colors"))) {
                return;
            }
            unordered(Set.of(), items.toArray(ItemStack[]::new));
        }

        void fade() {
            CompoundTag explosion = target.m_41737_("Explosion");
            // The source is the target with FadeColors removed, or an input star. It is placed
            // exact in slot 0, followed by one dye per fade color.
            if (explosion == null || !explosion.m_128441_("FadeColors")) {
                return;
            }
            ItemStack original = target.m_41777_();
            original.m_41698_("Explosion").m_128473_("FadeColors");
            for (ItemStack source : variants(item -> item.m_150930_(Items.f_42689_), original)) {
                ArrayList<ItemStack> items = new ArrayList<>();
                items.add(source);
                if (colors(items, explosion.m_128465_("FadeColors"))) {
                    unordered(Set.of(0), items.toArray(ItemStack[]::new));
                }
            }
        }

        /**
         * Adds one dye per int by finding the DyeColor whose m_41070_ equals it. items is changed
         * even when false is returned, so callers discard it. For example, a fade source plus nine
         * colors makes ten stacks and fails.
         */
        boolean colors(List<ItemStack> items, int[] colors) {
            if (colors.length == 0) {
                return false;
            }
            for (int color : colors) {
                DyeColor dye = Arrays.stream(DyeColor.values()).filter(value -> value.m_41070_() == color)
                        .findFirst().orElse(null);
                if (dye == null) {
                    return false;
                }
                items.add(new ItemStack(DyeItem.m_41082_(dye)));
            }
            return items.size() <= 9;
        }

        void armor() {
            ItemStack plain = target.m_41777_();
            ((DyeableLeatherItem) plain.m_41720_()).m_41123_(plain);
            // An emptied display compound is removed, and then an emptied tag is cleared, so
            // undyed armor with no other data ends up with no tag.
            if (plain.m_41783_() != null && plain.m_41737_("display") != null && plain.m_41737_("display").m_128456_()) {
                plain.m_41783_().m_128473_("display");
            }
            if (plain.m_41783_() != null && plain.m_41783_().m_128456_()) {
                plain.m_41751_(null);
            }
            // The undyed copy is the default source, after any matching inputs.
            List<ItemStack> sources = variants(item -> item.m_41720_() == target.m_41720_(), plain);
            ArrayList<Item> dyes = new ArrayList<>();
            // Vanilla dye inputs come first and the remaining colors' dyes follow, so mixes using
            // owned dyes are tried before the caps stop the search.
            for (ItemStack input : inputs) {
                if (vanilla(input.m_41720_()) && input.m_41720_().getClass() == DyeItem.class && !dyes.contains(input.m_41720_())) {
                    dyes.add(input.m_41720_());
                }
            }
            for (DyeColor color : DyeColor.values()) {
                if (!dyes.contains(DyeItem.m_41082_(color))) {
                    dyes.add(DyeItem.m_41082_(color));
                }
            }
            for (ItemStack source : sources) {
                // Sizes grow from one, so smaller mixes come first. With 16 dyes, sizes 1, 2 and 3
                // give 16, 136 and 816 grids, well inside the 8192 probes.
                for (int size = 1; size <= 8 && probes < 8192 && layouts.size() < 32; size++) {
                    dyeCombinations(source, dyes, new ArrayList<>(), 0, size);
                }
            }
        }

        /**
         * Recursing with i rather than i + 1 lets a dye repeat while keeping indices
         * non-decreasing, so each multiset of dyes is produced once.
         */
        void dyeCombinations(ItemStack source, List<Item> dyes, List<ItemStack> chosen, int start, int left) {
            if (probes >= 8192 || layouts.size() >= 32) {
                return;
            }
            if (left == 0) {
                ArrayList<ItemStack> items = new ArrayList<>();
                // The source sits in slot 0 as the only exact stack, and the dyes follow it.
                items.add(source);
                items.addAll(chosen);
                unordered(Set.of(0), items.toArray(ItemStack[]::new));
                return;
            }
            for (int i = start; i < dyes.size() && probes < 8192 && layouts.size() < 32; i++) {
                chosen.add(new ItemStack(dyes.get(i)));
                dyeCombinations(source, dyes, chosen, i, left - 1);
                // Removing the last choice lets the one chosen list be reused by sibling branches.
                chosen.remove(chosen.size() - 1);
            }
        }

        void repair() {
            // No default is passed, so with no matching inputs nothing is tried. Each candidate is
            // paired with itself and every later one, both exact; three candidates give six grids.
            List<ItemStack> sources = variants(item -> item.m_41720_() == target.m_41720_());
            for (int first = 0; first < sources.size(); first++) {
                for (int second = first; second < sources.size(); second++) {
                    unordered(Set.of(0, 1), sources.get(first), sources.get(second));
                }
            }
        }

        void shield() {
            CompoundTag data = BlockItem.m_186336_(target);
            if (data == null) {
                return;
            }
            // Base must index DyeColor.values(). It selects the first registered banner of that
            // color, falling back to Items.f_42660_. The block entity data minus Base becomes the
            // banner's patterns.
            int base = data.m_128451_("Base");
            if (base < 0 || base >= DyeColor.values().length) {
                return;
            }
            Item bannerItem = BuiltInRegistries.f_257033_.m_123024_()
                    .filter(item -> item instanceof BannerItem candidate && candidate.m_40545_() == DyeColor.m_41053_(base))
                    .findFirst().orElse(Items.f_42660_);
            ItemStack banner = new ItemStack(bannerItem);
            CompoundTag patterns = data.m_6426_();
            patterns.m_128473_("Base");
            BlockItem.m_186338_(banner, BlockEntityType.f_58935_, patterns);
            ItemStack shield = target.m_41777_();
            // The shield copy loses its BlockEntityTag to stand for the undecorated source. Input
            // shields are accepted only when they have no such data.
            shield.m_41749_("BlockEntityTag");
            for (ItemStack source : variants(item -> item.m_150930_(Items.f_42740_) &&
                    BlockItem.m_186336_(item) == null, shield)) {
                for (ItemStack template : variants(item -> item.m_41720_().getClass() == BannerItem.class, banner)) {
                    // Every source is paired with every banner template, both exact.
                    unordered(Set.of(0, 1), source, template);
                }
            }
        }

        void shulker() {
            ItemStack plain = new ItemStack(Items.f_42265_);
            // The undyed form is a new f_42265_ stack carrying a copy of the target's tag. A box
            // whose block reports no color gives no layouts. Each source is exact in slot 0,
            // followed by the item-only dye of the target's color.
            if (target.m_41782_()) {
                plain.m_41751_(target.m_41783_().m_6426_());
            }
            DyeColor color = ((ShulkerBoxBlock) Block.m_49814_(target.m_41720_())).m_56261_();
            if (color == null) {
                return;
            }
            for (ItemStack source : variants(item -> item.m_41720_().getClass() == BlockItem.class &&
                    Block.m_49814_(item.m_41720_()).getClass() == ShulkerBoxBlock.class, plain)) {
                unordered(Set.of(0), source, new ItemStack(DyeItem.m_41082_(color)));
            }
        }
    }
}
