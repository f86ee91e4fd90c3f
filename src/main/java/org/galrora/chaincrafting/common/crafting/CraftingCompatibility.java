/*
 * Keeps static registries of tool, recipe-remainder, dynamic-layout, native-recipe and
 * basic-material hooks, and uses them to classify grid stacks and to predict what each grid slot
 * leaves behind after one craft. Each recipe lookup first unwraps bound dynamic recipes through
 * DynamicCraftingRecipes.nativeRecipe. predictChecked picks one of three routes: native recipes
 * run their own m_7457_ on a copied grid, recipes whose m_7457_ is inherited from Recipe get a
 * per-slot itemPrediction, and any other recipe needs a registered CraftingRemainderAdapter. All
 * three routes end in the same size and count validation, and predict turns any runtime exception
 * into a ChainCraftingPlanner.Failure. Registering dynamic or native recipes clears
 * ChainCraftingRecipeIndex.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.extensions.IForgeItem;

import org.galrora.chaincrafting.api.CraftingRemainderAdapter;
import org.galrora.chaincrafting.api.CraftingToolAdapter;
import org.galrora.chaincrafting.api.DynamicCraftingRecipeAdapter;

/**
 * Scoped adapters for crafting items whose tool/consumable wear is not modelled by vanilla.
 * The built-in AE2/IE entries are verified-class only; they never use the item namespace as
 * an implicit contract.
 */
public final class CraftingCompatibility {

    /**
     * Copy-on-write lists let registration run while lookups iterate. Lookups that pick one
     * adapter take the first match, so registration order decides which adapter wins.
     */
    private static final List<CraftingToolAdapter> TOOLS = new CopyOnWriteArrayList<>();
    private static final List<CraftingRemainderAdapter> RECIPES = new CopyOnWriteArrayList<>();
    private static final List<DynamicCraftingRecipeAdapter> DYNAMIC = new CopyOnWriteArrayList<>();
    private static final List<Predicate<CraftingRecipe>> NATIVE = new CopyOnWriteArrayList<>();
    private static final List<Predicate<ItemStack>> MATERIALS = new CopyOnWriteArrayList<>();
    /**
     * A stack carrying any of these five forge item tags, checked with m_204117_, counts as a
     * basic material in basicMaterial, alongside predicates from registerBasicMaterial.
     */
    private static final List<TagKey<Item>> BASIC_TAGS = List.of("ingots", "nuggets", "storage_blocks", "gems", "dusts")
            .stream().map(id -> TagKey.m_203882_(
                    net.minecraft.core.registries.Registries.f_256913_,
                    new ResourceLocation("forge", id)))
            .toList();
    /**
     * Caches, per recipe class, whether the public method that returns NonNullList and takes one
     * Container is declared on Recipe itself. True means the remainder logic is inherited
     * unchanged, so item-level prediction can be used.
     */
    private static final ClassValue<Boolean> DEFAULT_REMAINDER = new ClassValue<>() {

        @Override
        protected Boolean computeValue(Class<?> type) {
            // getMethods includes inherited public methods. The first one with this signature
            // decides, and its declaring class is Recipe only when no class below it overrides the
            // method.
            for (var method : type.getMethods()) {
                if (method.getReturnType() == net.minecraft.core.NonNullList.class &&
                        java.util.Arrays.equals(method.getParameterTypes(), new Class<?>[] { Container.class }))
                    return method.getDeclaringClass() == Recipe.class;
            }
            // A class with no matching method is treated as not using the default, so it needs the
            // native or adapter route.
            return false;
        }
    };

    static {
        // Items are matched by the exact runtime class name, so subclasses of these item classes
        // do not match.
        var wearTools = Set.of(
                "appeng.items.tools.quartz.QuartzCuttingKnifeItem",
                "blusunrize.immersiveengineering.common.items.HammerItem",
                "blusunrize.immersiveengineering.common.items.WirecutterItem");
        // Each craft costs these items one point of durability.
        registerTool(new DurabilityCraftingToolAdapter(stack -> wearTools.contains(stack.m_41720_().getClass().getName()), 1));
    }

    private CraftingCompatibility() {
    }

    /**
     * Registers an item-level tool adapter. Duplicate registration is allowed; predictions are
     * still strict and fail closed when they return invalid metadata.
     */
    public static void registerTool(CraftingToolAdapter adapter) {
        TOOLS.add(Objects.requireNonNull(adapter));
    }

    public static void registerRecipe(CraftingRemainderAdapter adapter) {
        RECIPES.add(Objects.requireNonNull(adapter));
    }

    /**
     * Registers a layout provider for recipes whose normal representation is not a complete 3x3
     * pattern, and clears the recipe index.
     */
    public static void registerDynamicRecipe(DynamicCraftingRecipeAdapter adapter) {
        DYNAMIC.add(Objects.requireNonNull(adapter));
        ChainCraftingRecipeIndex.clear();
    }

    /**
     * Declares native recipes that may be previewed and executed with their own remainder logic,
     * and clears the recipe index.
     */
    public static void registerNativeRecipe(Predicate<CraftingRecipe> recipes) {
        NATIVE.add(Objects.requireNonNull(recipes));
        ChainCraftingRecipeIndex.clear();
    }

    /**
     * True when the unwrapped recipe is supported by VanillaSpecialCrafting or by any registered
     * native predicate. Such recipes are predicted through their own remainder logic.
     */
    static boolean nativePreview(CraftingRecipe recipe) {
        recipe = DynamicCraftingRecipes.nativeRecipe(recipe);
        if (VanillaSpecialCrafting.INSTANCE.supports(recipe)) return true;
        for (var predicate : NATIVE) if (predicate.test(recipe)) return true;
        return false;
    }

    /**
     * Mirrors the branches of predictChecked: native recipes, then recipes with inherited default
     * remainders, then recipes claimed by any registered CraftingRemainderAdapter.
     */
    static boolean recipePrediction(CraftingRecipe recipe) {
        recipe = DynamicCraftingRecipes.nativeRecipe(recipe);
        if (nativePreview(recipe) || DEFAULT_REMAINDER.get(recipe.getClass()).booleanValue()) return true;
        for (var adapter : RECIPES) if (adapter.supports(recipe)) return true;
        return false;
    }

    /**
     * True whenever the recipe class overrides the default remainder method or has none, even if
     * the recipe is also native.
     */
    static boolean recipeOwnsRemainders(CraftingRecipe recipe) {
        return !DEFAULT_REMAINDER.get(DynamicCraftingRecipes.nativeRecipe(recipe).getClass()).booleanValue();
    }

    /**
     * Registered dynamic adapters are tried first, in registration order. After them come
     * VanillaSpecialCrafting, then NativeCraftingLayouts for other native recipes. Null means no
     * layout provider applies.
     */
    static DynamicCraftingRecipeAdapter dynamic(CraftingRecipe recipe) {
        recipe = DynamicCraftingRecipes.nativeRecipe(recipe);
        for (var adapter : DYNAMIC) if (adapter.supports(recipe)) return adapter;
        return VanillaSpecialCrafting.INSTANCE.supports(recipe) ? VanillaSpecialCrafting.INSTANCE :
                nativePreview(recipe) ? NativeCraftingLayouts.INSTANCE : null;
    }

    public static void registerBasicMaterial(Predicate<ItemStack> predicate) {
        MATERIALS.add(Objects.requireNonNull(predicate));
    }

    /**
     * Returns null when m_41619_ holds or no registered adapter supports the stack.
     */
    private static CraftingToolAdapter tool(ItemStack stack) {
        if (stack.m_41619_()) return null;
        for (var adapter : TOOLS) if (adapter.supports(stack)) return adapter;
        return null;
    }

    /**
     * Stricter than isTool: the stack needs a crafting remainder and a registered adapter. The
     * durability and self-remainder fallbacks do not count here.
     */
    static boolean verifiedTool(ItemStack stack) {
        return stack.hasCraftingRemainingItem() && tool(stack) != null;
    }

    /**
     * Public tool classification. {@link #verifiedTool(ItemStack)} additionally requires a
     * registered tool adapter.
     */
    public static boolean isTool(ItemStack stack) {
        // Without an adapter, a stack with a remainder still counts as a tool when m_41776_ is
        // positive or when its item's m_41469_ is the item itself.
        return !stack.m_41619_() && stack.hasCraftingRemainingItem() &&
                (tool(stack) != null || stack.m_41776_() > 0 || stack.m_41720_().m_41469_() == stack.m_41720_());
    }

    /**
     * Returns 0 when the stack is no tool at all (m_41619_ holds, or it has no remainder). Returns
     * -1 when it has a remainder but no adapter can count its uses. Otherwise the adapter's count
     * is returned.
     */
    public static int uses(ItemStack stack) {
        if (stack.m_41619_() || !stack.hasCraftingRemainingItem()) return 0;
        var adapter = tool(stack);
        return adapter == null ? -1 : adapter.guaranteedUses(stack);
    }

    /**
     * A stack without an adapter is reported as conservative.
     */
    public static boolean conservative(ItemStack stack) {
        var adapter = tool(stack);
        return adapter == null || adapter.conservative(stack);
    }

    /** Deprecated; returns the native remainder unchanged. */
    @Deprecated
    public static ItemStack forecastRemainder(ItemStack ingredient, ItemStack remainder) {
        return remainder;
    }

    /**
     * Recipe-type adapters must return exactly one prediction per supplied slot; the result is
     * copied into an immutable list. The item-level fallback is used directly only when
     * {@link Recipe#m_7457_(Container)} is inherited unchanged from Recipe. A null or malformed
     * prediction is a typed whole-recipe failure.
     */
    public static List<CraftingToolAdapter.Prediction> predict(Level level, Player player, CraftingRecipe recipe,
            CraftingContainer grid) {
        // Failures from the checked path pass through unchanged. Any other runtime exception,
        // including one thrown by an adapter, becomes a tool_prediction failure tagged with the
        // first non-empty grid stack.
        try {
            return predictChecked(level, player, recipe, grid);
        } catch (ChainCraftingPlanner.Failure failure) {
            throw failure;
        } catch (RuntimeException exception) {
            throw new ChainCraftingPlanner.Failure("tool_prediction", first(grid));
        }
    }

    private static List<CraftingToolAdapter.Prediction> predictChecked(Level level, Player player,
            CraftingRecipe recipe, CraftingContainer grid) {
        var nativeRecipe = DynamicCraftingRecipes.nativeRecipe(recipe);
        // Builds a Context for one slot and runs itemPrediction on it. Recipe adapters receive
        // this so they can fall back to it slot by slot.
        java.util.function.IntFunction<CraftingToolAdapter.Prediction> fallback = slot ->
                itemPrediction(new CraftingToolAdapter.Context(nativeRecipe, grid, slot, level, player));
        List<CraftingToolAdapter.Prediction> result;
        // The native check comes first, so a native recipe with inherited default remainders still
        // takes the copied-grid route.
        if (nativePreview(recipe)) {
            // Native recipes are predicted by running their own remainder logic on a copy of the grid.
            result = nativePredictions(nativeRecipe, grid);
        } else if (DEFAULT_REMAINDER.get(nativeRecipe.getClass()).booleanValue()) {
            // Adds one item-level prediction per slot, in slot order, so index i matches grid slot
            // i.
            result = new ArrayList<>(grid.m_6643_());
            for (int slot = 0; slot < grid.m_6643_(); slot++) result.add(fallback.apply(slot));
        } else {
            // The first registered adapter that supports the recipe wins. If none does, the recipe
            // cannot be predicted.
            var adapter = RECIPES.stream().filter(candidate -> candidate.supports(nativeRecipe))
                    .findFirst().orElse(null);
            if (adapter == null) throw new ChainCraftingPlanner.Failure("tool_prediction", first(grid));
            result = adapter.predict(nativeRecipe, grid, fallback);
        }
        // Every route must return exactly one prediction per grid slot.
        if (result == null || result.size() != grid.m_6643_()) throw new ChainCraftingPlanner.Failure("tool_prediction", first(grid));
        for (int slot = 0; slot < result.size(); slot++) {
            var prediction = result.get(slot);
            // Each prediction must be non-null. A non-empty remainder needs a count from 1 up to
            // its m_41741_. For example, a count of 65 against an m_41741_ of 64 fails, and the
            // failure names that slot's input.
            if (prediction == null || !prediction.remainder().m_41619_() &&
                    (prediction.remainder().m_41613_() < 1 ||
                            prediction.remainder().m_41613_() > prediction.remainder().m_41741_()))
                throw new ChainCraftingPlanner.Failure("tool_prediction", grid.m_8020_(slot));
            // A use marked reusable but with capacity 0 is rejected under the separate tool reason
            // instead of tool_prediction.
            if (prediction.use().reusable() && prediction.use().capacity() == 0)
                throw new ChainCraftingPlanner.Failure("tool", grid.m_8020_(slot));
        }
        // Callers receive an immutable list.
        return List.copyOf(result);
    }

    private static List<CraftingToolAdapter.Prediction> nativePredictions(CraftingRecipe recipe, CraftingContainer grid) {
        // The recipe runs against a rebuilt grid of m_41777_ copies. before holds a second set of
        // copies, used afterwards to detect whether the recipe changed its inputs.
        var copy = ChainCraftingPlanner.grid(grid.m_280657_().stream().map(ItemStack::m_41777_).toList());
        var before = copy.m_280657_().stream().map(ItemStack::m_41777_).toList();
        if (VanillaSpecialCrafting.INSTANCE.supports(recipe)) {
            // Reject container items whose remainder logic overrides Forge's default implementation.
            for (var stack : before) {
                if (stack.m_41619_() || !stack.hasCraftingRemainingItem()) continue;
                try {
                    // getMethod resolves the most specific public override. Only items that leave
                    // getCraftingRemainingItem to IForgeItem's default pass this check; any other
                    // item fails the whole recipe.
                    if (stack.m_41720_().getClass().getMethod("getCraftingRemainingItem", ItemStack.class)
                            .getDeclaringClass() != IForgeItem.class)
                        throw new ChainCraftingPlanner.Failure("tool_prediction", stack);
                } catch (ReflectiveOperationException unavailable) {
                    throw new ChainCraftingPlanner.Failure("tool_prediction", stack);
                }
            }
        }
        // The native remainder logic runs on the copied grid, not on the caller's grid.
        var remaining = recipe.m_7457_(copy);
        // The remainder list must line up one-to-one with the slots.
        if (remaining == null || remaining.size() != before.size())
            throw new ChainCraftingPlanner.Failure("tool_prediction", first(grid));
        var result = new ArrayList<CraftingToolAdapter.Prediction>();
        for (int slot = 0; slot < before.size(); slot++) {
            // A recipe that altered an input stack while computing remainders is rejected, and the
            // failure names the original stack.
            if (!ItemStack.m_41728_(before.get(slot), copy.m_8020_(slot)))
                throw new ChainCraftingPlanner.Failure("tool_prediction", before.get(slot));
            var input = before.get(slot);
            var stack = remaining.get(slot);
            // A remainder of count 1 that matches its non-empty input under m_150942_ is recorded
            // as native-original with capacity Integer.MAX_VALUE. Anything else, including an
            // empty remainder, counts as consumed.
            var use = !input.m_41619_() && stack.m_41613_() == 1 && ItemStack.m_150942_(input, stack) ?
                    new CraftingToolAdapter.Use("native-original", Integer.MAX_VALUE, false) :
                    CraftingToolAdapter.Use.CONSUMED;
            result.add(new CraftingToolAdapter.Prediction(stack.m_41777_(), use));
        }
        return result;
    }

    /**
     * Supplies the stack used to tag whole-recipe failures. When every slot is m_41619_, it falls
     * back to f_41583_.
     */
    private static ItemStack first(CraftingContainer grid) {
        for (int slot = 0; slot < grid.m_6643_(); slot++)
            if (!grid.m_8020_(slot).m_41619_()) return grid.m_8020_(slot);
        return ItemStack.f_41583_;
    }

    /** Item-level prediction for one grid slot without running the recipe's own callbacks. */
    static CraftingToolAdapter.Prediction itemPrediction(CraftingToolAdapter.Context context) {
        var input = context.grid().m_8020_(context.slot());
        // A slot that is empty or has no remainder is consumed and leaves f_41583_.
        if (input.m_41619_() || !input.hasCraftingRemainingItem()) return new CraftingToolAdapter.Prediction(ItemStack.f_41583_, CraftingToolAdapter.Use.CONSUMED);
        var adapter = tool(input);
        if (adapter != null) {
            // The adapter sees a single-item m_255036_(1) copy. If it returns null, the
            // static-remainder check below is used instead.
            var prediction = adapter.predict(context, input.m_255036_(1));
            if (prediction != null) return prediction;
        }
        try {
            // Items that override getCraftingRemainingItem are refused, because only the static
            // m_41469_ value is used below.
            if (input.m_41720_().getClass().getMethod("getCraftingRemainingItem", ItemStack.class).getDeclaringClass()
                    != IForgeItem.class) throw new ChainCraftingPlanner.Failure("tool_prediction", input);
            var remainder = input.m_41720_().m_41469_();
            // A stack that has a remainder but no static m_41469_ item cannot be predicted.
            if (remainder == null) throw new ChainCraftingPlanner.Failure("tool_prediction", input);
            // Only Forge's default static remainder is predicted; a remainder of the same item is a
            // reusable catalyst.
            return new CraftingToolAdapter.Prediction(new ItemStack(remainder),
                    remainder == input.m_41720_() ? new CraftingToolAdapter.Use("static-catalyst",
                            Integer.MAX_VALUE, false) : CraftingToolAdapter.Use.CONSUMED);
        } catch (ReflectiveOperationException unavailable) {
            throw new ChainCraftingPlanner.Failure("tool_prediction", input);
        }
    }

    /** Single-item variant of a stack as defined by its tool adapter. */
    public static ItemStack variant(ItemStack stack) {
        var adapter = tool(stack);
        // Without an adapter the variant is simply an m_255036_(1) single-item copy.
        return adapter == null ? stack.m_255036_(1) : adapter.variant(stack);
    }

    public static ItemStack repaired(ItemStack stack) {
        var adapter = tool(stack);
        // Only an adapter can produce a repaired form. Other stacks yield f_41583_, and
        // brokenStack below follows the same rule.
        return adapter == null ? ItemStack.f_41583_ : adapter.repaired(stack);
    }

    public static boolean acceptsForecast(ItemStack actual, ItemStack forecast) {
        // Exact m_41728_ equality always passes. Otherwise only the actual stack's adapter may
        // loosen the match.
        if (ItemStack.m_41728_(actual, forecast)) return true;
        var adapter = tool(actual);
        return adapter != null && adapter.acceptsForecast(actual, forecast);
    }

    /**
     * Accepts an actual stack that equals the forecast except for equal or lower damage.
     */
    static boolean lessWear(ItemStack actual, ItemStack forecast) {
        // The item under m_41656_ and the count must agree; tags are compared last, and only
        // damage may differ.
        if (actual.m_41619_() || forecast.m_41619_() || !ItemStack.m_41656_(actual, forecast) ||
                actual.m_41613_() != forecast.m_41613_()) return false;
        // For example, with a forecast damage of 5, an actual damage of 3 passes this step and is
        // raised to 5 for the final comparison. An actual damage of 7 fails here.
        if (actual.m_41773_() > forecast.m_41773_()) return false;
        var normalized = actual.m_41777_();
        // With the damage copied from the forecast, m_41728_ fails only on differences other than
        // damage.
        normalized.m_41721_(forecast.m_41773_());
        return ItemStack.m_41728_(normalized, forecast);
    }

    public static ItemStack brokenStack(ItemStack stack) {
        var adapter = tool(stack);
        return adapter == null ? ItemStack.f_41583_ : adapter.brokenStack(stack);
    }

    public static boolean basicMaterial(ItemStack stack) {
        // Tags are checked before registered predicates, and a match in either is enough.
        return BASIC_TAGS.stream().anyMatch(stack::m_204117_) || MATERIALS.stream().anyMatch(predicate -> predicate.test(stack));
    }
}
