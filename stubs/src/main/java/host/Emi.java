// The host's EMI: what EMI does for the mod. It calls the @EmiEntrypoint plugins with its registry, shows the client's
// crafting recipes as EMI recipes, asks the fill buttons of its open recipe screen every frame, and plays the user's part
// on EMI's screens (fill, fill-button tooltip, favorites). The recipe tree is the user calling BoM directly.
package host;

import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.handler.CraftingRecipeHandler;
import dev.emi.emi.network.EmiNetwork;
import dev.emi.emi.registry.EmiRecipeFiller;
import dev.emi.emi.registry.EmiRegistryImpl;
import dev.emi.emi.runtime.EmiFavorite;
import dev.emi.emi.runtime.EmiFavorites;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

public final class Emi {
    /** A crafting recipe as EMI shows it; a shaped recipe's inputs are laid out on the 3x3 grid. */
    public record Crafting(ResourceLocation id, List<EmiIngredient> inputs, List<EmiStack> outputs) implements EmiRecipe {
        public ResourceLocation getId() { return id; }
        public List<EmiIngredient> getInputs() { return inputs; }
        public List<EmiStack> getOutputs() { return outputs; }
    }

    private record Alternatives(List<EmiStack> stacks) implements EmiIngredient {
        public List<EmiStack> getEmiStacks() { return stacks; }
        public long getAmount() { return 1; }
    }

    private static final Map<ResourceLocation, EmiRecipe> RECIPES = new HashMap<>();
    private static final List<EmiRecipe> SHOWN = new ArrayList<>();

    private Emi() {}

    /** At start-up: EMI's own crafting handler, then each plugin's register; EMI redraws after every client tick. */
    static void load() {
        EmiRegistryImpl registry = new EmiRegistryImpl();
        registry.addRecipeHandler(MenuType.f_39968_, new CraftingRecipeHandler());
        for (Object plugin : Host.EMI_PLUGINS) ((EmiPlugin) plugin).register(registry);
        Host.FORGE_BUS.addListener(EventPriority.LOWEST, false, TickEvent.ClientTickEvent.class, Emi::frame);
    }

    /** A new game: EMI's data (kept in the game folder) starts empty, recipes come from the client's, packets go to the server. */
    static void link(Host host, Consumer<Runnable> toServer) {
        if (!ModList.get().isLoaded("emi")) return;
        EmiNetwork.initClient(packet -> toServer.accept(() -> packet.apply(host.player)));
        SHOWN.clear();
        EmiFavorites.favorites.clear();
        BoM.tree = null;
        BoM.addedRecipes.clear();
        BoM.disabledRecipes.clear();
        RECIPES.clear();
        for (CraftingRecipe recipe : host.clientRecipes.m_44013_(RecipeType.f_44107_)) {
            List<Ingredient> items = recipe.m_7527_();
            if (recipe instanceof ShapedRecipe shaped) {
                items = new ArrayList<>();
                for (int i = 0; i < 9; i++) items.add(i % 3 < shaped.m_44220_() && i / 3 < shaped.m_44221_() ?
                        shaped.m_7527_().get(i % 3 + i / 3 * shaped.m_44220_()) : Ingredient.f_43901_);
            }
            List<EmiIngredient> inputs = items.stream().map(Emi::ingredient).toList();
            ItemStack output = recipe.m_8043_(host.clientLevel.m_9598_());
            RECIPES.put(recipe.m_6423_(), new Crafting(recipe.m_6423_(), inputs, List.of(EmiStack.of(output))));
        }
        BoM.reload();
    }

    private static EmiIngredient ingredient(Ingredient ingredient) {
        List<EmiStack> stacks = Arrays.stream(ingredient.m_43908_()).map(item -> EmiStack.of(item.m_255036_(1))).toList();
        return stacks.isEmpty() ? EmiStack.EMPTY : stacks.size() == 1 ? stacks.get(0) : new Alternatives(stacks);
    }

    /** EMI's recipe for this id. */
    public static EmiRecipe recipe(ResourceLocation id) {
        return RECIPES.get(id);
    }

    /** The user opens EMI's recipe screen on these recipes (over the open container screen); none closes it. */
    public static void show(EmiRecipe... recipes) {
        SHOWN.clear();
        SHOWN.addAll(List.of(recipes));
    }

    /** Each frame EMI asks the handler of every shown recipe whether its fill button can craft. */
    private static void frame(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (EmiRecipe recipe : SHOWN) {
            EmiRecipeHandler<?> handler = handler(recipe);
            if (handler != null) craft(handler, recipe, 1, false);
        }
    }

    private static EmiRecipeHandler<?> handler(EmiRecipe recipe) {
        return Minecraft.m_91087_().f_91080_ instanceof AbstractContainerScreen<?> screen ? EmiRecipeFiller.getFirstValidHandler(recipe, screen) : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EmiCraftContext context(EmiRecipeHandler handler, int amount) {
        AbstractContainerScreen screen = (AbstractContainerScreen) Minecraft.m_91087_().f_91080_;
        return new EmiCraftContext(screen, handler.getInventory(screen), EmiCraftContext.Type.FILL_BUTTON, EmiCraftContext.Destination.NONE, amount);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean craft(EmiRecipeHandler handler, EmiRecipe recipe, int amount, boolean craft) {
        EmiCraftContext context = context(handler, amount);
        return handler.canCraft(recipe, context) && (!craft || handler.craft(recipe, context));
    }

    /** The user clicks recipe's fill button (with shift: as many as possible), as EMI's performFill. */
    public static boolean fill(EmiRecipe recipe, boolean shift) {
        EmiRecipeHandler<?> handler = handler(recipe);
        return handler != null && handler.supportsRecipe(recipe) && craft(handler, recipe, shift ? Integer.MAX_VALUE : 1, true);
    }

    /** The tooltip EMI shows over recipe's fill button, as plain text lines (EMI measures each line to lay it out). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> tooltip(EmiRecipe recipe) {
        List<String> lines = new ArrayList<>();
        EmiRecipeHandler handler = handler(recipe);
        if (handler == null) return lines;
        Font font = new Font() {
            @Override
            public int m_92895_(String text) {
                lines.add(text);
                return super.m_92895_(text);
            }
        };
        for (Object line : handler.getTooltip(recipe, context(handler, 1))) ((ClientTooltipComponent) line).m_142069_(font);
        return lines;
    }

    /** The user favorites stack (from recipe, or none); returns the centre (x, y) of its cell in EMI's favorites panel. */
    public static int[] favorite(ItemStack stack, EmiRecipe recipe) {
        EmiFavorites.favorites.add(new EmiFavorite(EmiStack.of(stack), recipe));
        return new int[] {9, EmiFavorites.favorites.size() * 18 - 9};
    }
}
