/*
 * Connects EMI's recipe screens to server-side chain crafting through static client state that the
 * singleton handler and the static hooks share. canCraft records each recipe EMI asks about and
 * caches a Selection of plan choices built from EMI's material tree. tick() merges the options of
 * recently seen recipes and sends a throttled ViewerRequest tagged with a nonce. viewer() stores
 * the returned availability, which canCraft and getTooltip read. craft() sends a craft request
 * tagged with an execution id, and progress() clears that id when the server reports the craft
 * inactive. A change of open menu clears everything through bind().
 */
package org.galrora.chaincrafting.integration.emi;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.bom.FoldState;
import dev.emi.emi.bom.MaterialNode;
import dev.emi.emi.bom.MaterialTree;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.runtime.EmiFavorite;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.galrora.chaincrafting.client.crafting.ChainCraftingClient;
import org.galrora.chaincrafting.client.crafting.ChainCraftingPlans;
import org.galrora.chaincrafting.client.crafting.ChainRecipeExclusions;
import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;
import org.galrora.chaincrafting.common.crafting.ChainCraftingNetwork;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;
import org.galrora.chaincrafting.common.crafting.ChainCraftingProtection;
import org.galrora.chaincrafting.common.crafting.ChainCraftingViewer;
import org.galrora.chaincrafting.common.crafting.NativeCraftingLayout;

/**
 * EMI handler that keeps subscription and execution on one server-authoritative branch.
 */
public final class ChainCraftingEmi implements EmiRecipeHandler<AbstractContainerMenu> {

    /**
     * EMI is given this one instance, and every field below is static, so all handler calls share
     * one state.
     */
    public static final ChainCraftingEmi HANDLER = new ChainCraftingEmi();

    private ChainCraftingEmi() {}

    /**
     * The same record serves as a per-recipe cache entry and, in sent, as the snapshot last sent
     * to the server.
     */
    private record Selection(ItemStack root, ChainCraftingPlan.Options options) {}

    /**
     * Keyed by recipe identity. changed() and clear() empty it, and selection() drops all of it
     * once it reaches 32 entries.
     */
    private static final Map<EmiRecipe, Selection> selections = new IdentityHashMap<>();
    /**
     * Maps each recipe to the tick it was last queried. tick() drops entries older than 2 ticks,
     * so recipes stay here only while EMI keeps asking about them.
     */
    private static final Map<EmiRecipe, Integer> visible = new LinkedHashMap<>();
    /**
     * Holds server answers keyed by ChainCraftingViewer.recipeKey, filled only by viewer().
     */
    private static final Map<String, ChainCraftingViewer.Availability> available = new HashMap<>();
    /**
     * Compared by identity with the player's open container, so packets for a previous menu are
     * ignored.
     */
    private static AbstractContainerMenu menu;
    /**
     * Once set, craft() sends these options instead of the recipe's own, so execution uses the
     * same choices that availability was computed from.
     */
    private static Selection sent;
    /**
     * Both nonce and execution draw from this counter, so each new request or craft gets a value
     * not used before.
     */
    private static int serial;
    /**
     * viewer() accepts only responses carrying this value, so bumping it discards replies already
     * in flight.
     */
    private static int nonce;
    /**
     * A value of 0 means idle. Any other value is the id that progress packets must match.
     */
    private static int execution;
    private static int ticks;
    /**
     * Starting at -100 means the first active tick passes the 4-tick throttle, since 1 - (-100) =
     * 101.
     */
    private static int sentAt = -100;
    /**
     * Updated on every send, response and craft start; it drives the 80-tick refresh and the
     * 400-tick execution timeout.
     */
    private static int receivedAt;
    /**
     * Starting at -1, a value a real menu won't match, forces tick() to call changed() on the
     * first active tick after clear().
     */
    private static int state = -1;
    private static int revision = -1;
    private static boolean dirty;
    /**
     * Stays true until the server marks a viewer response as finished.
     */
    private static boolean outstanding;

    /** Returns whether EMI integration is enabled by client configuration. */
    @SuppressWarnings("deprecation")
    public static boolean enabled() {
        return EmiConfig.enabled;
    }

    /** Returns whether EMI owns keyboard input for its own search field. */
    public static boolean searchFocused() {
        return EmiApi.isSearchFocused();
    }

    /** Returns whether native chain crafting can be evaluated from the current client screen. */
    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return enabled() && mc.f_91074_ != null && mc.f_91073_ != null && ChainCraftingContext.supported(mc.f_91074_);
    }

    /** Returns whether this local EMI integration currently owns an active execution. */
    public static boolean executing() {
        return execution != 0;
    }

    /** Returns EMI's visibly focused craftable as complete output identity. */
    public static ItemStack focused() {
        return BoM.tree == null ? ItemStack.f_41583_ : item(BoM.tree.goal.ingredient).m_255036_(1);
    }

    /**
     * Takes the first non-empty alternative of the ingredient, or the empty stack when every
     * alternative is empty.
     */
    private static ItemStack item(EmiIngredient ingredient) {
        return ingredient.getEmiStacks().stream().map(EmiStack::getItemStack).filter(stack -> !stack.m_41619_())
                .findFirst().orElse(ItemStack.f_41583_).m_41777_();
    }

    private static ItemStack output(EmiRecipe recipe) {
        return recipe == null || recipe.getOutputs().isEmpty() ?
                ItemStack.f_41583_ :
                item(recipe.getOutputs().get(0));
    }

    /** Returns whether EMI has a stable native vanilla recipe identity we can resolve server-side. */
    public static boolean supports(EmiRecipe recipe) {
        return active() && recipe != null && recipe.getId() != null && !output(recipe).m_41619_() &&
                ChainCraftingClient.recipeIndex().nativeRecipe(recipe.getId()) != null;
    }

    /**
     * Resets all state tied to the previous menu before adopting the player's current container.
     */
    private static void bind() {
        AbstractContainerMenu current = Minecraft.m_91087_().f_91074_.f_36096_;
        if (menu != current) {
            clear();
            menu = current;
        }
    }

    /** Records that EMI observed cache, favorite, reload, menu, or source-screen changes. */
    public static void changed() {
        // Leaves execution untouched. Bumping nonce makes viewer() ignore responses to earlier
        // requests, and dirty makes tick() resend.
        selections.clear();
        available.clear();
        outstanding = false;
        dirty = true;
        nonce = ++serial;
    }

    /** Invalidates the visible-menu binding, retained EMI subscriptions, and pending responses. */
    public static void clear() {
        // Unlike changed(), this also cancels tracking of any execution and leaves nonce
        // unchanged. Because sent is now null, the next tick() marks the request dirty.
        menu = null;
        sent = null;
        visible.clear();
        selections.clear();
        available.clear();
        execution = 0;
        outstanding = false;
        dirty = false;
        revision = -1;
        state = -1;
    }

    /**
     * Builds the plan options for one recipe. Recipes in EMI's material tree map their output to a
     * native recipe id, while ignored or non-native nodes contribute their items as already
     * provided.
     */
    private static Selection selection(EmiRecipe recipe) {
        Selection cached = selections.get(recipe);
        if (cached != null) return cached;
        MaterialTree tree = BoM.tree;
        List<MaterialNode> nodes = tree == null ? List.of() : nodes(tree.goal);
        ItemStack target = output(recipe);
        // If no node of the current material tree produces this recipe's output, a fresh tree
        // rooted at the recipe is used instead. Then the shared tree's resolutions apply only to
        // recipes that belong to it.
        if (nodes.stream().noneMatch(node -> ItemStack.m_150942_(item(node.ingredient), target))) {
            tree = new MaterialTree(recipe);
            nodes = nodes(tree.goal);
        }
        ItemStack root = item(tree.goal.ingredient).m_255036_(1);
        ChainCraftingPlan.Options previous = ChainCraftingPlans.viewerOptions(root);
        LinkedHashMap<String, ResourceLocation> choices = new LinkedHashMap<>();
        LinkedHashSet<String> provided = new LinkedHashSet<>();
        // The "$explicit" marker goes in first, so it counts against MAX_CHOICES along with the
        // item keys.
        provided.add("$explicit");
        for (MaterialNode node : nodes) {
            CraftingRecipe nativeRecipe = node.recipe == null ? null :
                    ChainCraftingClient.recipeIndex().nativeRecipe(node.recipe.getId());
            if (node.state == FoldState.IGNORED || nativeRecipe == null) {
                // Alternatives become provided items only for nodes that are ignored, have no
                // recipe, have a recipe with an id, or have no children. A non-native recipe
                // without an id that still has children adds nothing here, and nodes() has already
                // queued its children for their own turn.
                if (node.state == FoldState.IGNORED || node.recipe == null || node.recipe.getId() != null ||
                        node.children == null || node.children.isEmpty()) {
                    for (EmiStack alternative : node.ingredient.getEmiStacks()) {
                        if (!alternative.getItemStack().m_41619_() && provided.size() < ChainCraftingPlan.MAX_CHOICES) {
                            provided.add(ChainCraftingPlan.itemChoice(alternative.getItemStack()));
                        }
                    }
                }
                continue;
            }
            ItemStack stack = output(node.recipe);
            if (stack.m_41619_()) continue;
            choices.put(ChainCraftingPlan.itemChoice(stack), nativeRecipe.m_6423_());
            // The goal node's recipe is also stored under the reserved "root" key.
            if (node == tree.goal) choices.put("root", nativeRecipe.m_6423_());
        }
        // Blocked ids carry over from this root's saved viewer options, then EMI's disabled
        // recipes are added until MAX_BLOCKED is reached.
        LinkedHashSet<ResourceLocation> blocked = new LinkedHashSet<>(previous.blocked());
        for (EmiRecipe disabled : BoM.disabledRecipes) {
            if (disabled.getId() != null && blocked.size() < ChainCraftingPlan.MAX_BLOCKED) blocked.add(disabled.getId());
        }
        Selection result = new Selection(root, new ChainCraftingPlan.Options(
                previous.routes(), choices, provided, blocked));
        NativeCraftingLayout hint = layout(recipe, target);
        if (hint != null) ChainCraftingClient.queueLayout(hint);
        // At 32 entries the whole cache is dropped rather than evicting a single entry.
        if (selections.size() >= 32) selections.clear();
        selections.put(recipe, result);
        return result;
    }

    /**
     * Walks the tree breadth-first from root, which always comes first, and deduplicates nodes by
     * identity. It stops at 511 nodes and does not descend into ignored nodes or nodes without a
     * recipe.
     */
    private static List<MaterialNode> nodes(MaterialNode root) {
        ArrayList<MaterialNode> result = new ArrayList<>();
        ArrayDeque<MaterialNode> pending = new ArrayDeque<>();
        pending.add(root);
        Set<MaterialNode> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        while (!pending.isEmpty() && result.size() < 511) {
            MaterialNode node = pending.removeFirst();
            if (!visited.add(node)) continue;
            result.add(node);
            if (node.state != FoldState.IGNORED && node.recipe != null && node.children != null)
                pending.addAll(node.children);
        }
        return result;
    }

    @Override
    public EmiPlayerInventory getInventory(AbstractContainerScreen<AbstractContainerMenu> screen) {
        // Craftability is judged against ChainCraftingClient.accessibleItems rather than only the
        // screen's own slots.
        return new EmiPlayerInventory(ChainCraftingClient.accessibleItems().stream().map(EmiStack::of).toList());
    }

    @Override
    public boolean supportsRecipe(EmiRecipe recipe) {
        return supports(recipe);
    }

    @Override
    public boolean canCraft(EmiRecipe recipe, EmiCraftContext<AbstractContainerMenu> context) {
        if (!supports(recipe) || context.getScreenHandler() != Minecraft.m_91087_().f_91074_.f_36096_)
            return false;
        bind();
        // Crafting is refused while a craft is executing, while the cursor holds a stack, or when
        // quantity() yields 0.
        if (executing() || !menu.m_142621_().m_41619_() || quantity(recipe, context) == 0) return false;
        // This kind of query, a craftable check with no destination, is answered from cached
        // availability or EMI's own inventory check. It does not add the recipe to visible, so it
        // never triggers a server request.
        if (context.getType() == EmiCraftContext.Type.CRAFTABLE &&
                context.getDestination() == EmiCraftContext.Destination.NONE) {
            ChainCraftingViewer.Availability value = availability(recipe);
            return value != null && value.ready() || context.getInventory().canCraft(recipe);
        }
        // Once the visible set is full, new recipes are refused instead of displacing older ones;
        // recipes already in it just refresh their tick.
        if (visible.size() >= ChainCraftingViewer.MAX_VISIBLE_RECIPES && !visible.containsKey(recipe)) return false;
        visible.put(recipe, ticks);
        // Called for its side effects: it fills the cache and queues a layout hint before tick()
        // merges options.
        selection(recipe);
        ChainCraftingViewer.Availability value = availability(recipe);
        // Returns false until the server has sent an answer that is ready.
        return value != null && value.ready();
    }

    private static ChainCraftingViewer.Availability availability(EmiRecipe recipe) {
        ChainCraftingViewer.Availability exact =
                available.get(ChainCraftingViewer.recipeKey(recipe.getId(), output(recipe)));
        // A key built from the id and output is preferred; the id-only key is the fallback.
        return exact != null ? exact : available.get(ChainCraftingViewer.recipeKey(recipe.getId()));
    }

    /**
     * Turns EMI's batch count into an item count. Integer.MAX_VALUE, EMI's craft-all, yields 1
     * here because craft() sends it as a maximum flag instead. A single batch of the material
     * tree's goal recipe uses the tree's batch count.
     */
    static int quantity(EmiRecipe recipe, EmiCraftContext<?> context) {
        if (context.getAmount() == Integer.MAX_VALUE) return 1;
        long batches = context.getAmount();
        if (batches == 1 && BoM.tree != null && BoM.tree.goal.recipe != null &&
                Objects.equals(BoM.tree.goal.recipe.getId(), recipe.getId())) batches = BoM.tree.batches;
        long count = recipe.getOutputs().get(0).getAmount();
        // Dividing before multiplying keeps the product at or below MAX_AMOUNT. For example, 3
        // batches of a recipe with output count 4 gives 12, while a non-positive count or batch
        // number gives 0.
        return batches > 0 && count > 0 && batches <= ChainCraftingPlan.MAX_AMOUNT / count ? (int) (batches * count) : 0;
    }

    @Override
    public boolean craft(EmiRecipe recipe, EmiCraftContext<AbstractContainerMenu> context) {
        // These checks are repeated because craft may be invoked without a preceding canCraft on
        // the same tick.
        if (!active() || context.getScreenHandler() != Minecraft.m_91087_().f_91074_.f_36096_ || executing())
            return false;
        if (!canCraft(recipe, context)) return false;
        Selection policy = selection(recipe);
        ItemStack target = output(recipe);
        ChainCraftingPlans.Saved saved = ChainCraftingPlans.viewer(policy.root());
        // Saves this selection's choices and provided items as the root's viewer plan, keeping the
        // saved amount, add and fold settings.
        ChainCraftingPlans.remember(policy.root(), saved.amount(), saved.add(), policy.options().choices(),
                policy.options().provided(), saved.fold());
        NativeCraftingLayout hint = layout(recipe, target);
        if (hint != null) ChainCraftingPlans.rememberLayout(policy.root(), hint);
        ChainCraftingClient.savedLayouts(ChainCraftingPlans.viewer(policy.root()));
        // Layouts are flushed for this container before the craft request is sent.
        ChainCraftingClient.flushLayouts(menu.f_38840_);
        execution = ++serial;
        // Resetting receivedAt starts the 400-tick timeout that tick() applies to executions.
        receivedAt = ticks;
        boolean maximum = context.getAmount() == Integer.MAX_VALUE;
        int amount = quantity(recipe, context);
        ChainCraftingNetwork.ViewerCraftRequest request = new ChainCraftingNetwork.ViewerCraftRequest(
                menu.f_38840_, execution, recipe.getId(), maximum,
                ChainCraftingViewer.craftOptions((sent == null ? policy : sent).options(), recipe.getId(), target));
        // The quantity wrapper is used only for explicit amounts above 1; craft-all and single
        // crafts send the plain request.
        ChainCraftingNetwork.CHANNEL.sendToServer(maximum || amount <= 1 ? request :
                new ChainCraftingNetwork.ViewerQuantityRequest(request, amount));
        return true;
    }

    @Override
    public List<ClientTooltipComponent> getTooltip(EmiRecipe recipe,
                                                   EmiCraftContext<AbstractContainerMenu> context) {
        ChainCraftingViewer.Availability value = availability(recipe);
        // Later assignments override earlier ones. The order of precedence is busy, then cursor,
        // then quantity, then the server's reason, where "waiting" means no answer yet.
        String key = value != null && value.ready() ? "galrora.chain.ui.native_chain" :
                "galrora.chain.ui.cause." + (value == null ? "waiting" : value.reason());
        if (quantity(recipe, context) == 0) key = "galrora.chain.ui.cause.quantity";
        if (!context.getScreenHandler().m_142621_().m_41619_()) key = "galrora.chain.ui.cause.cursor";
        if (executing()) key = "galrora.chain.ui.cause.busy";
        Component text = Component.m_237115_(key);
        return List.of(ClientTooltipComponent.m_169948_(text.m_7532_()));
    }

    /**
     * Maintains the viewer subscription and sends at most one ViewerRequest per call.
     */
    public static void tick() {
        ticks++;
        if (!active()) {
            if (menu != null) clear();
            return;
        }
        bind();
        if (executing()) {
            // When 400 ticks pass with no progress packet, the execution is abandoned and
            // availability is requested again.
            if (ticks - receivedAt > 400) {
                execution = 0;
                changed();
            }
            return;
        }
        // A change in the menu's m_182424_ value or in the saved-plan revision invalidates all
        // cached answers.
        if (menu.m_182424_() != state || ChainCraftingPlans.revision() != revision) {
            state = menu.m_182424_();
            revision = ChainCraftingPlans.revision();
            changed();
        }
        visible.values().removeIf(seen -> ticks - seen > 2);
        if (visible.isEmpty()) return;
        LinkedHashMap<String, ResourceLocation> choices = new LinkedHashMap<>();
        LinkedHashSet<String> provided = new LinkedHashSet<>();
        LinkedHashSet<ResourceLocation> blocked = new LinkedHashSet<>();
        for (EmiRecipe recipe : visible.keySet()) {
            Selection policy = selection(recipe);
            policy.options().choices().forEach((key, value) -> {
                // The per-recipe "root" entries are skipped here; the merged root is chosen below
                // from the focused goal.
                if (!key.equals("root") && choices.size() < 511)
                    choices.put(key, value);
            });
            for (String key : policy.options().provided())
                if (provided.size() < ChainCraftingPlan.MAX_CHOICES) provided.add(key);
            for (ResourceLocation id : policy.options().blocked())
                if (blocked.size() < ChainCraftingPlan.MAX_BLOCKED) blocked.add(id);
        }
        // Items that have a crafting choice are no longer listed as provided.
        provided.removeAll(choices.keySet());
        ItemStack root = focused();
        ResourceLocation rootRecipe = root.m_41619_() ? null : choices.get(ChainCraftingPlan.itemChoice(root));
        // The material tree's goal becomes "root" only if some visible recipe maps its item.
        if (rootRecipe != null) choices.put("root", rootRecipe);
        ChainCraftingPlan.Options options =
                new ChainCraftingPlan.Options(List.of(), choices, provided, blocked);
        if (sent == null || !ItemStack.m_150942_(root, sent.root()) || !options.equals(sent.options())) {
            available.clear();
            dirty = true;
        }
        // Sends are spaced at least 4 ticks apart. When nothing has changed, a request is resent
        // after 40 ticks if no reply is outstanding, and after 80 ticks of silence in any case.
        // For example, with a reply outstanding and the last response 50 ticks ago, it keeps
        // waiting.
        if (ticks - sentAt < 4 || !dirty && (outstanding || ticks - sentAt < 40) &&
                ticks - receivedAt < 80) return;
        sent = new Selection(root, options);
        nonce = ++serial;
        sentAt = receivedAt = ticks;
        dirty = false;
        outstanding = true;
        if (!root.m_41619_()) ChainCraftingClient.savedLayouts(ChainCraftingPlans.viewer(root));
        // Saved layouts are flushed before the request that depends on them.
        ChainCraftingClient.flushLayouts(menu.f_38840_);
        ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.ViewerRequest(
                menu.f_38840_, nonce, root, options, visible.keySet().stream()
                .map(EmiRecipe::getId)
                .distinct()
                .toList()));
    }

    public static void viewer(ChainCraftingNetwork.ViewerResult packet) {
        if (!active() || menu != Minecraft.m_91087_().f_91074_.f_36096_ ||
                packet.menu() != menu.f_38840_ || packet.nonce() != nonce) return;
        receivedAt = ticks;
        outstanding = !packet.finished();
        // A "$request" entry makes the client discard everything and build a new request instead
        // of merging the answer.
        if (packet.available().stream().anyMatch(value -> value.key().equals("$request"))) {
            changed();
        } else {
            for (ChainCraftingViewer.Availability value : packet.available())
                available.put(value.key(), value);
        }
    }

    /**
     * Packets are matched against the execution id rather than the viewer nonce.
     */
    public static void progress(ChainCraftingNetwork.Progress packet) {
        if (menu == null || Minecraft.m_91087_().f_91074_ == null ||
                menu != Minecraft.m_91087_().f_91074_.f_36096_ ||
                packet.menu() != menu.f_38840_ || packet.nonce() != execution) return;
        // Each matching packet restarts the 400-tick timeout.
        receivedAt = ticks;
        if (!packet.status().active()) {
            execution = 0;
            changed();
        }
    }

    /**
     * Removes the resolutions of every tree node whose item matches branch, together with its
     * whole subtree, then recalculates the tree.
     */
    public static void restore(ItemStack branch) {
        if (BoM.tree == null || executing()) return;
        HashSet<EmiIngredient> keys = new HashSet<>();
        for (MaterialNode node : nodes(BoM.tree.goal)) {
            if (!ItemStack.m_150942_(item(node.ingredient), branch)) continue;
            for (MaterialNode child : nodes(node)) keys.add(child.ingredient);
        }
        BoM.tree.resolutions.keySet().removeAll(keys);
        BoM.tree.recalculate();
        changed();
    }

    /**
     * Opens the exclusions menu only for a hovered EMI favorite. If the favorite's item appears in
     * the material tree, the focused goal is used as root; otherwise the item is its own root.
     */
    public static boolean context(double x, double y) {
        if (!active()) return false;
        EmiStackInteraction hovered = EmiApi.getHoveredStack((int) x, (int) y, true);
        if (!(hovered.getStack() instanceof EmiFavorite)) return false;
        ItemStack branch = item(hovered.getStack());
        if (branch.m_41619_()) return false;
        EmiRecipe recipe = hovered.getRecipeContext();
        boolean member = BoM.tree != null && nodes(BoM.tree.goal).stream()
                .anyMatch(node -> ItemStack.m_150942_(item(node.ingredient), branch));
        ItemStack root = member ? focused() : branch;
        return ChainRecipeExclusions.open(root, branch, recipe == null ? null : recipe.getId(), x, y);
    }

    /** Extracts a bounded native layout from EMI's visible recipe ingredients and current stock. */
    static NativeCraftingLayout layout(EmiRecipe shown, ItemStack target) {
        // Recipes with more than nine inputs, or without a native counterpart, get no layout.
        CraftingRecipe recipe = ChainCraftingClient.recipeIndex().nativeRecipe(shown.getId());
        if (recipe == null || shown.getInputs().size() > 9) return null;
        ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
        ChainCraftingProtection.Policy policy =
                ChainCraftingProtection.policy(Minecraft.m_91087_().f_91074_);
        List<ItemStack> stock = ChainCraftingClient.accessibleItems().stream()
                .filter(policy::allowsSource).map(ItemStack::m_41777_).toList();
        for (int i = 0; i < shown.getInputs().size(); i++) {
            List<ItemStack> alternatives = shown.getInputs().get(i).getEmiStacks().stream()
                    .map(EmiStack::getItemStack).filter(item -> !item.m_41619_()).toList();
            if (alternatives.isEmpty()) continue;
            // Each cell uses the first accessible item the protection policy allows that matches
            // an alternative, or the first alternative when none is in stock.
            ItemStack input = stock.stream()
                    .filter(item -> !item.m_41619_() && alternatives.stream()
                            .anyMatch(value -> ItemStack.m_150942_(item, value)))
                    .findFirst().orElse(alternatives.get(0));
            // Shaped recipes with fewer than nine inputs are placed row by row on the 3-wide grid,
            // with shaped.m_44220_() as the row length. With a row length of 2, input 3 lands in
            // slot 3 % 2 + (3 / 2) * 3 = 4.
            int slot = recipe instanceof ShapedRecipe shaped && shown.getInputs().size() != 9 ?
                    i % shaped.m_44220_() + i / shaped.m_44220_() * 3 : i;
            if (slot >= grid.size()) return null;
            grid.set(slot, input.m_255036_(1));
        }
        // If the layout constructor rejects the grid with an IllegalArgumentException, this
        // returns null instead of throwing.
        try {
            return new NativeCraftingLayout(recipe.m_6423_(), target, grid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
