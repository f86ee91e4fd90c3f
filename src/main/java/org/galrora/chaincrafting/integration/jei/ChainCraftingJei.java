/*
 * Connects the chain-crafting client to JEI by registering a transfer handler, tracking the
 * hovered recipe layout and the focused crafting target, and keeping a viewer state in step with
 * the server. Each client tick, tickNative binds to the player's open menu and gathers the recipes
 * JEI showed, both between beginRecipeTick and endRecipeTick and through availability calls. When
 * anything changed, it sends a ViewerRefreshRequest tagged with a fresh nonce. viewer() keeps only
 * replies whose menu and nonce match, storing the tree, materials and per-key availability rows.
 * transfer turns those rows into JEI transfer errors or craft requests whose nonce progress()
 * later matches. changed() is the shared invalidation step, and clearNative resets all static
 * state when the menu or runtime goes away.
 */
package org.galrora.chaincrafting.integration.jei;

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
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.gui.bookmarks.IBookmark;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.fml.ModList;

import org.galrora.chaincrafting.client.crafting.ChainCraftingClient;
import org.galrora.chaincrafting.client.crafting.ChainCraftingPlans;
import org.galrora.chaincrafting.client.crafting.ChainCraftingView;
import org.galrora.chaincrafting.client.crafting.ChainRecipeExclusions;
import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;
import org.galrora.chaincrafting.common.crafting.ChainCraftingMaterials;
import org.galrora.chaincrafting.common.crafting.ChainCraftingNative;
import org.galrora.chaincrafting.common.crafting.ChainCraftingNetwork;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.common.crafting.ChainCraftingRecipeIndex;
import org.galrora.chaincrafting.common.crafting.ChainCraftingViewer;
import org.galrora.chaincrafting.common.crafting.ItemHandlerCraftingSlot;
import org.galrora.chaincrafting.common.crafting.NativeCraftingInputs;
import org.galrora.chaincrafting.common.crafting.NativeCraftingLayout;
import org.galrora.chaincrafting.integration.emi.ChainCraftingEmi;

@JeiPlugin
public final class ChainCraftingJei implements IModPlugin {

    private static IJeiRuntime runtime;
    /**
     * The hovered crafting recipe, stored with the screen that was open when it was hovered, so
     * that bookmarkRecipe and availability can ignore a hover left over from another screen.
     */
    private static CraftingRecipe hovered;
    private static Screen hoveredScreen;
    private static IRecipeLayoutDrawable<?> hoveredLayout;
    /**
     * focused is the chain target that requests are built for; selected is the item whose recipes
     * were last opened through showRecipes, used to match rows in availability.
     */
    private static ItemStack focused = ItemStack.f_41583_, selected = ItemStack.f_41583_;
    /**
     * tree is the analysis exactly as the server sent it; displayTree is the same tree passed
     * through ChainCraftingView.allocated with the received materials.
     */
    private static ChainCraftingPlan.Analysis tree, displayTree;
    private static ChainCraftingMaterials.Report materials;
    /**
     * Rows keyed by viewer key; rows whose key starts with "native/" are replaced as a group in
     * viewer, and a "$request" row makes viewer ask again instead of storing anything.
     */
    private static final Map<String, ChainCraftingViewer.Availability> available = new HashMap<>();
    /**
     * wanted holds the recipes seen in the last finished recipe frame; collectingRecipes is filled
     * during the current frame and copied into wanted by endRecipeTick.
     */
    private static final Set<ResourceLocation> wanted = new LinkedHashSet<>(), collectingRecipes = new LinkedHashSet<>();
    private static AbstractContainerMenu nativeMenu;
    private static ChainCraftingPlan.Options sentOptions;
    /**
     * menu is the bound container's f_38840_ value, or -1 when nothing is bound; serial feeds
     * nextNonce; nonce tags the latest viewer request; execution is nonzero while a craft awaits
     * progress; sentAt starts at -100 so the first request is not held back by the 4-tick spacing.
     */
    private static int menu = -1, serial = -1, nonce, execution, ticks, sentAt = -100, receivedAt, executionAt;
    private static int viewRevision;
    /**
     * Last stockHash value; a different hash counts as an inventory change.
     */
    private static long stock;
    /**
     * stockState is the last sampled m_182424_ value of the menu; quantity is the saved amount for
     * the focused target that requests use.
     */
    private static int stockState = -1, quantity;
    /**
     * collecting is true only between beginRecipeTick and endRecipeTick; dirty forces a request on
     * the next eligible tick; outstanding means more reply data is still expected.
     */
    private static boolean collecting, dirty, outstanding;
    /**
     * Options cached until the plan revision or the world key changes, or until a structural
     * change clears them.
     */
    private static ChainCraftingPlan.Options cachedOptions;
    private static int optionsRevision = -1;
    private static String optionsWorld = "";
    /**
     * Recipe id to the tick at which availability last saw it on a node of the current tree;
     * entries older than 2 ticks are dropped in tickNative.
     */
    private static final Map<ResourceLocation, Integer> visibleRows = new LinkedHashMap<>();
    private static List<ResourceLocation> sentRecipes = List.of();
    /**
     * Membership cache for containsOutput, rebuilt whenever this value falls behind viewRevision.
     */
    private static int membershipRevision = -1;
    private static final Map<Item, List<ItemStack>> memberItems = new HashMap<>();
    private static final List<Ingredient> memberIngredients = new ArrayList<>();
    /**
     * Identifies one ingredient slot of one parent recipe, so repeated nodes add that ingredient
     * only once.
     */
    private record IngredientSlot(ResourceLocation recipe, int slot) {}
    /**
     * state is the menu's m_182424_ value at build time, target the item-choice string of the
     * output, layout may be null when no grid could be built, and queued holds the signature
     * handed to queueLayout, or null.
     */
    private record RenderedLayout(int state, String target, NativeCraftingLayout layout, String queued) {}
    /**
     * Keyed by drawable identity rather than equality; cleared wholesale once it reaches 128
     * entries.
     */
    private static final Map<IRecipeLayoutDrawable<?>, RenderedLayout> renderedLayouts = new IdentityHashMap<>();

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("gtlcorelogistics", "chain_crafting");
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(new AdjacentCraftingTransfer());
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime available) {
        runtime = available;
    }

    /**
     * Drops every reference into the old runtime together with all native and bookmark-group
     * state, so nothing refers to a runtime JEI has withdrawn.
     */
    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
        hovered = null;
        hoveredScreen = null;
        clearNative();
        ChainBookmarkGroups.clear();
    }

    static IJeiRuntime runtime() {
        return runtime;
    }

    /**
     * Null whenever JEI has not provided a runtime, so callers must check the result.
     */
    static JeiInternals.Bookmarks bookmarks() {
        return runtime == null ? null : JeiInternals.bookmarks(runtime.getBookmarkOverlay());
    }

    public static void refreshGroups() {
        ChainBookmarkGroups.refresh();
    }

    /**
     * Runs the bookmark groups first, then the native viewer update, then the exclusion tick.
     */
    public static void tickGroups() {
        ChainBookmarkGroups.tick();
        tickNative();
        ChainRecipeExclusions.tick();
    }

    /** Opens the bookmark group of the hovered ingredient. */
    public static boolean openGroup() {
        return ChainBookmarkGroups.openHovered();
    }

    /** Records the hovered recipe layout; null clears the hovered recipe. */
    public static void hovered(IRecipeLayoutDrawable<?> layout) {
        hoveredLayout = layout;
        hovered = layout != null && layout.getRecipe() instanceof CraftingRecipe recipe ? recipe : null;
        hoveredScreen = Minecraft.m_91087_().f_91080_;
    }

    public static boolean searchFocused() {
        return runtime != null && runtime.getIngredientListOverlay().hasKeyboardFocus();
    }

    public static boolean recipeScreen(Screen screen) {
        return runtime != null && runtime.getRecipesGui() == screen;
    }

    /** Opens JEI's recipe GUI for an ingredient. */
    public static void showRecipes(ItemStack item) {
        // Empty stacks and a missing runtime are ignored. selected is only updated while native
        // crafting is enabled, which keeps availability from matching rows against an item chosen
        // outside native mode.
        if (runtime != null && !item.m_41619_()) {
            if (nativeEnabled()) {
                selected = item.m_255036_(1);
            }
            IFocusFactory factory = runtime.getJeiHelpers().getFocusFactory();
            runtime.getRecipesGui().show(List.of(factory.createFocus(
                    RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, item.m_255036_(1))));
        }
    }

    /** Returns the ingredient currently under the mouse (including bookmark-list rows). */
    public static ItemStack hover() {
        if (runtime == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = runtime.getBookmarkOverlay().getItemStackUnderMouse();
        if (stack == null) {
            stack = runtime.getIngredientListOverlay().getIngredientUnderMouse(VanillaTypes.ITEM_STACK);
        }
        if (stack == null) {
            stack = runtime.getRecipesGui().getIngredientUnderMouse(VanillaTypes.ITEM_STACK).orElse(ItemStack.f_41583_);
        }
        return stack.m_41777_();
    }

    public static void bookmark(IBookmark bookmark, boolean added) {
        ChainBookmarkGroups.changed(bookmark, added);
    }

    /**
     * Requires a JEI runtime, a loaded world and player, a supported chain-crafting context, and
     * either no EMI mod or EMI integration turned off, so JEI stays passive whenever the EMI side
     * is active.
     */
    public static boolean nativeEnabled() {
        if (runtime == null) {
            return false;
        }
        var minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ != null && minecraft.f_91074_ != null &&
                ChainCraftingContext.supported(minecraft.f_91074_) &&
                (!ModList.get().isLoaded("emi") || !ChainCraftingEmi.enabled());
    }

    public static ItemStack focused() {
        return focused;
    }

    public static ChainCraftingPlan.Analysis tree() {
        return tree;
    }

    public static ChainCraftingPlan.Analysis displayTree() {
        return displayTree;
    }

    public static int viewRevision() {
        return viewRevision;
    }

    public static ChainCraftingMaterials.Report materials() {
        return materials;
    }

    public static boolean executing() {
        return execution != 0;
    }

    /**
     * Resets every native view field and bumps viewRevision so views re-read. serial, nonce, ticks
     * and stock are left alone, which keeps nonces from repeating across resets.
     */
    public static void clearNative() {
        ChainRecipeExclusions.reset();
        ChainRecipeQuantityInput.clearFocus();
        ChainRecipeQuantityInput.clearVisible();
        focused = ItemStack.f_41583_;
        selected = ItemStack.f_41583_;
        tree = null;
        displayTree = null;
        materials = null;
        available.clear();
        wanted.clear();
        collectingRecipes.clear();
        nativeMenu = null;
        menu = -1;
        execution = 0;
        collecting = false;
        dirty = false;
        outstanding = false;
        sentOptions = null;
        viewRevision++;
        hovered = null;
        hoveredScreen = null;
        hoveredLayout = null;
        cachedOptions = null;
        visibleRows.clear();
        sentRecipes = List.of();
        stockState = -1;
        quantity = 0;
        membershipRevision = -1;
        memberItems.clear();
        memberIngredients.clear();
        renderedLayouts.clear();
    }

    /**
     * Counts down from -2: the first call returns -2, then -3, and so on. When serial has reached
     * Integer.MIN_VALUE it restarts at -1, so the next value is -2 again. Results are always
     * negative, so execution = nextNonce() never looks idle to executing().
     */
    private static int nextNonce() {
        if (serial == Integer.MIN_VALUE) {
            serial = -1;
        }
        return --serial;
    }

    /**
     * Rebinds only when the player's open menu is a different object. Switching menus discards all
     * state built for the old one, because replies are checked against the stored menu id.
     */
    private static void bindNative() {
        var minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player != null && nativeMenu != player.f_36096_) {
            clearNative();
            nativeMenu = player.f_36096_;
            menu = nativeMenu.f_38840_;
        }
    }

    /**
     * A new nonce makes viewer reject any reply still in flight for an older request, and dirty
     * together with outstanding = false lets tickNative send at once. A structural change also
     * drops the cached options, bumps viewRevision and refreshes the bookmark groups.
     */
    public static void changed(boolean structure) {
        ChainCraftingClient.invalidateRecipeBindings();
        renderedLayouts.clear();
        nonce = nextNonce();
        available.clear();
        materials = null;
        outstanding = false;
        dirty = true;
        if (structure) {
            cachedOptions = null;
            viewRevision++;
            ChainBookmarkGroups.refresh();
        }
    }

    /**
     * Acts only for the focused target. For example, a saved amount going from 1 to 16 stores 16
     * and invalidates, so the next request builds its target stack with 16.
     */
    public static void quantityChanged(ItemStack ingredient) {
        if (!focused.m_41619_() && ItemStack.m_150942_(focused, ingredient)) {
            int next = ChainRecipeQuantityInput.savedAmount(focused);
            if (quantity != next) {
                quantity = next;
                changed(false);
            }
        }
    }

    /** Sets the native crafting target; when already focused, clears it or shows its recipes. */
    public static void focus(ItemStack ingredient, boolean switchTarget) {
        if (!nativeEnabled() || ingredient.m_41619_()) {
            return;
        }
        bindNative();
        if (ItemStack.m_150942_(focused, ingredient)) {
            if (switchTarget) {
                focused = ItemStack.f_41583_;
                tree = null;
                displayTree = null;
                changed(true);
                ChainBookmarkGroups.refresh(true);
            } else {
                showRecipes(ingredient);
            }
            return;
        }
        if (!ChainBookmarkGroups.addTerminal(ingredient)) {
            return;
        }
        if (!ItemStack.m_150942_(focused, ingredient)) {
            tree = null;
            displayTree = null;
        }
        ChainCraftingPlans.viewer(ingredient);
        focused = ingredient.m_255036_(1);
        changed(true);
        ChainBookmarkGroups.refresh(true);
        showRecipes(ingredient);
    }

    public static void unfocus(ItemStack ingredient) {
        if (ItemStack.m_150942_(focused, ingredient)) {
            focused = ItemStack.f_41583_;
            tree = null;
            displayTree = null;
            changed(true);
        }
    }

    /**
     * Rebuilt when the cache is empty, the plan revision moved or the world key differs. With no
     * focus, the options hold only the "$explicit" marker and the global block list. With a focus,
     * saved layouts are loaded before the viewer options are read.
     */
    private static ChainCraftingPlan.Options options() {
        int revision = ChainCraftingPlans.revision();
        String world = ChainCraftingPlans.worldKey();
        if (cachedOptions == null || optionsRevision != revision || !optionsWorld.equals(world)) {
            if (!focused.m_41619_()) {
                ChainCraftingClient.savedLayouts(ChainCraftingPlans.viewer(focused));
            }
            cachedOptions = focused.m_41619_() ? new ChainCraftingPlan.Options(
                    List.of(), Map.of(), Set.of("$explicit"), ChainCraftingPlans.globalBlocked()) : ChainCraftingPlans.viewerOptions(focused);
            optionsRevision = ChainCraftingPlans.revision();
            optionsWorld = world;
        }
        return cachedOptions;
    }

    /**
     * Must run before JEI draws recipes for the frame, since transfer only fills collectingRecipes
     * while collecting is true.
     */
    public static void beginRecipeTick() {
        collecting = nativeEnabled();
        collectingRecipes.clear();
    }

    /**
     * Set equality ignores order, so only an added or removed recipe marks the state dirty; a
     * reorder alone does not.
     */
    public static void endRecipeTick() {
        if (collecting && !wanted.equals(collectingRecipes)) {
            wanted.clear();
            wanted.addAll(collectingRecipes);
            dirty = true;
        }
        collecting = false;
    }

    /**
     * Reads crafting-handler slots through stored() instead of m_7993_. The carried stack is mixed
     * in once at the end, and the result serves only to detect changes between samples.
     */
    private static long stockHash() {
        var minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // FNV-1a style hash over the menu slots and the carried stack
        long value = 0xcbf29ce484222325L;
        for (Slot slot : nativeMenu.f_38839_) {
            ItemStack stack = slot instanceof ItemHandlerCraftingSlot craftingSlot ? craftingSlot.stored() : slot.m_7993_();
            value = (value ^ System.identityHashCode(stack.m_41720_())) * 0x100000001b3L;
            value = (value ^ stack.m_41613_()) * 0x100000001b3L;
            value = (value ^ Objects.hashCode(stack.m_41783_())) * 0x100000001b3L;
            value = (value ^ (slot.m_8010_(player) ? 1 : 0)) * 0x100000001b3L;
        }
        ItemStack carried = nativeMenu.m_142621_();
        value ^= System.identityHashCode(carried.m_41720_()) ^ carried.m_41613_() ^ Objects.hashCode(carried.m_41783_());
        return value;
    }

    /**
     * Unbinds when native mode turns off while a menu is still bound. During an execution it only
     * watches for the 400-tick timeout and sends nothing.
     */
    private static void tickNative() {
        ticks++;
        if (!nativeEnabled()) {
            if (menu >= 0) {
                clearNative();
                ChainBookmarkGroups.refresh();
            }
            return;
        }
        bindNative();
        if (executing()) {
            // With no progress for more than 400 ticks the execution is abandoned; for example, if
            // executionAt is 1000, it ends at tick 1401.
            if (ticks - executionAt > 400) {
                execution = 0;
                changed(false);
            }
            return;
        }
        // wanted is only meaningful while the JEI recipe screen is open.
        if (!recipeScreen(Minecraft.m_91087_().f_91080_) && !wanted.isEmpty()) {
            wanted.clear();
            dirty = true;
        }
        // A row last seen at tick 100 survives through tick 102 and is removed at tick 103.
        visibleRows.values().removeIf(seen -> ticks - seen > 2);
        // Wanted recipes come first and are not capped here; visible tree rows only fill the room
        // left below MAX_VIEW_RECIPES.
        Set<ResourceLocation> requested = new LinkedHashSet<>(wanted);
        for (ResourceLocation recipe : visibleRows.keySet()) {
            if (requested.size() < ChainCraftingViewer.MAX_VIEW_RECIPES) {
                requested.add(recipe);
            }
        }
        List<ResourceLocation> recipes = List.copyOf(requested);
        // List equality is order-sensitive, so the same recipes in a new order also trigger a
        // resend.
        if (!recipes.equals(sentRecipes)) {
            dirty = true;
        }
        // Nothing to request: no target, no recipes of interest and no pending change.
        if (focused.m_41619_() && recipes.isEmpty() && !dirty) {
            return;
        }

        var options = options();
        // Picks up an edited quantity for the focused target before the request is built.
        quantityChanged(focused);
        // Options that differ from those last sent count as a structural change, which also bumps
        // viewRevision.
        if (sentOptions != null && !sentOptions.equals(options)) {
            changed(true);
        }
        // Samples only every 4 ticks. The hash is computed when m_182424_ changed, or on every
        // 40th tick, to catch changes that value misses.
        if (ticks % 4 == 0 && (stockState != nativeMenu.m_182424_() || ticks % 40 == 0)) {
            stockState = nativeMenu.m_182424_();
            long snapshot = stockHash();
            if (snapshot != stock) {
                stock = snapshot;
                changed(false);
            }
        }
        // A reply overdue by more than 80 ticks since the last send or reply stops the wait and
        // forces a resend.
        if (outstanding && ticks - receivedAt > 80) {
            outstanding = false;
            dirty = true;
        }
        // Requests are spaced at least 4 ticks apart. After a send at tick 100, a change at tick
        // 102 is sent at 104; with no change and no reply pending, a periodic refresh goes out at
        // 140.
        if (ticks - sentAt >= 4 && (dirty || !outstanding && ticks - sentAt >= 40)) {
            nonce = nextNonce();
            // Setting receivedAt too makes the 80-tick timeout count from this send.
            sentAt = receivedAt = ticks;
            sentOptions = options;
            dirty = false;
            outstanding = true;
            sentRecipes = recipes;
            ChainCraftingClient.flushLayouts(menu);
            // The last flag asks for a full result whenever the tree or materials are still
            // missing.
            ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.ViewerRefreshRequest(
                    new ChainCraftingNetwork.ViewerRequest(
                    menu, nonce, focused.m_255036_(quantity), options, recipes),
                    tree == null || materials == null));
        }
    }

    /**
     * Replies for another menu, for an older nonce, or arriving after native mode turned off are
     * dropped. outstanding stays true while the server marks the result as unfinished.
     */
    public static void viewer(ChainCraftingNetwork.ViewerResult result) {
        if (result.menu() != menu || result.nonce() != nonce || !nativeEnabled()) {
            return;
        }
        receivedAt = ticks;
        outstanding = !result.finished();
        boolean refreshRequested = result.available().stream().anyMatch(entry -> entry.key().equals("$request"));
        if (refreshRequested) {
            // The server asks for a fresh request.
            changed(false);
            return;
        }
        // Availability rows are cleared only when a new tree arrives; replies without a tree merge
        // into the existing rows.
        if (result.tree() != null) {
            boolean changed = tree == null || !tree.sameContent(result.tree());
            ChainCraftingPlan.Analysis nextDisplay = ChainCraftingView.allocated(result.tree(), result.materials());
            boolean displayChanged = displayTree == null || !displayTree.sameContent(nextDisplay);
            available.clear();
            tree = result.tree();
            materials = result.materials();
            displayTree = nextDisplay;
            // The tree is written back to the saved plan only when its content changed and its
            // target still matches the focus.
            if (changed && !focused.m_41619_() && ItemStack.m_150942_(tree.target(), focused)) {
                ChainCraftingPlans.updateTree(focused, tree);
            }
            if (changed || displayChanged) {
                viewRevision++;
                ChainBookmarkGroups.refresh();
            }
        }
        // Any "native/" row in the reply replaces all earlier "native/" rows, so native rows
        // missing from the reply disappear; other keys are overwritten one by one.
        if (result.available().stream().anyMatch(entry -> entry.key().startsWith("native/"))) {
            available.keySet().removeIf(key -> key.startsWith("native/"));
        }
        for (var row : result.available()) {
            available.put(row.key(), row);
        }
    }

    /**
     * Returns true when the progress belongs to the running execution. Each update refreshes
     * executionAt and so postpones the 400-tick timeout; an inactive status ends the execution and
     * requests fresh data.
     */
    public static boolean progress(ChainCraftingNetwork.Progress result) {
        if (!executing() || result.menu() != menu || result.nonce() != execution) {
            return false;
        }
        executionAt = ticks;
        if (!result.status().active()) {
            execution = 0;
            changed(false);
        }
        return true;
    }

    /**
     * Marks the node's recipe as visible only when the node matches the current tree entry at its
     * id by key and item. On the recipe screen, the hovered matching recipe wins. For the selected
     * item, the node's own recipe is used if it is wanted, otherwise the first wanted recipe that
     * matches the item. Nodes without a recipe fall back to their key.
     */
    public static ChainCraftingViewer.Availability availability(ChainCraftingPlan.Node node) {
        if (node == null) {
            return null;
        }
        if (node.recipe() != null && tree != null && node.id() >= 0 && node.id() < tree.nodes().size() &&
                tree.nodes().get(node.id()).key().equals(node.key()) &&
                ItemStack.m_150942_(tree.nodes().get(node.id()).item(), node.item())) {
            visibleRows.put(node.recipe(), ticks);
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (recipeScreen(minecraft.f_91080_) && minecraft.f_91073_ != null) {
            if (hovered != null && hoveredScreen == minecraft.f_91080_ &&
                    ChainCraftingClient.recipeMatches(hovered, node.item())) {
                return recipeAvailability(ChainCraftingClient.nativeRecipe(hovered, node.item()).m_6423_(), node.item());
            }
            if (ItemStack.m_150942_(node.item(), selected)) {
                ResourceLocation recipe = node.recipe();
                if (recipe == null || !wanted.contains(recipe)) {
                    for (ResourceLocation candidateId : wanted) {
                        CraftingRecipe candidate = ChainCraftingRecipeIndex.find(minecraft.f_91073_.m_7465_(), candidateId);
                        if (ChainCraftingClient.recipeMatches(candidate, node.item())) {
                            recipe = candidateId;
                            break;
                        }
                    }
                }
                if (recipe != null && wanted.contains(recipe)) {
                    return recipeAvailability(recipe, node.item());
                }
            }
        }
        return node.recipe() == null ? available.get(node.key()) : recipeAvailability(node.recipe(), node.item());
    }

    /**
     * Looks up the target-specific key first, then the generic key for the recipe.
     */
    private static ChainCraftingViewer.Availability recipeAvailability(ResourceLocation recipe, ItemStack target) {
        ChainCraftingViewer.Availability value = available.get(ChainCraftingViewer.recipeKey(recipe, target));
        return value != null ? value : available.get(ChainCraftingViewer.recipeKey(recipe));
    }

    /**
     * Ready rows map to COSMETIC errors and others to USER_FACING errors. The missing-count hint
     * is 0 when ready, -1 while "waiting", and otherwise at least 1, even when missing is 0.
     */
    private record NativeError(ChainCraftingViewer.Availability value, int quantity) implements IRecipeTransferError {

        public Type getType() {
            return value.ready() ? Type.COSMETIC : Type.USER_FACING;
        }

        public int getButtonHighlightColor() {
            return 0;
        }

        public int getMissingCountHint() {
            return value.ready() ? 0 : value.reason().equals("waiting") ? -1 : Math.max(1, value.missing());
        }

        public void getTooltip(ITooltipBuilder tooltip) {
            if (value.ready()) {
                if (value.reason().equals("native")) {
                    tooltip.add(Component.m_237115_("galrora.chain.ui.native_incremental"));
                }
                if (value.reason().equals("native_chain")) {
                    tooltip.add(Component.m_237115_("galrora.chain.ui.native_chain"));
                }
                tooltip.add(Component.m_237110_(quantity > 1 ? "galrora.chain.ui.native_quantity" :
                        "galrora.chain.ui.native_craft", quantity));
                tooltip.add(Component.m_237115_("galrora.chain.ui.native_max"));
            } else {
                tooltip.add(Component.m_237115_("galrora.chain.ui.cause." + value.reason()));
                if (!value.detail().m_41619_()) {
                    tooltip.add(Component.m_237110_("galrora.chain.ui.native_shortage",
                            value.detail().m_41786_(), Math.max(1, value.missing())));
                }
            }
        }
    }

    /**
     * Passes no drawable, so the target comes from recordedOutput and no rendered grid is
     * available.
     */
    public static Optional<IRecipeTransferError> transfer(CraftingRecipe recipe, boolean maximum, boolean execute) {
        return transfer(recipe, null, maximum, execute);
    }

    /**
     * Takes the first non-empty displayed output, then the recorded output. For recipes the
     * planner does not support, an untagged target (per m_41782_) that differs from the observed
     * row's detail (per m_41656_) is replaced by that detail.
     */
    static ItemStack transferTarget(CraftingRecipe recipe, IRecipeLayoutDrawable<?> drawable) {
        ItemStack target = ItemStack.f_41583_;
        if (drawable != null) {
            ItemStack output = drawable.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.OUTPUT).stream()
                    .map(slot -> slot.getDisplayedItemStack().orElse(ItemStack.f_41583_))
                    .filter(item -> !item.m_41619_())
                    .findFirst()
                    .orElse(ItemStack.f_41583_);
            if (!output.m_41619_()) {
                target = output;
            }
        }
        if (target.m_41619_()) {
            target = recordedOutput(recipe);
        }
        ChainCraftingViewer.Availability observed =
                available.get(ChainCraftingViewer.currentRecipeKey(recipe.m_6423_()));
        if (!ChainCraftingPlanner.supported(recipe) && observed != null && !target.m_41782_()
                && !ItemStack.m_41656_(target, observed.detail())) {
            target = observed.detail();
        }
        return target;
    }

    public static boolean quantityKey(int key, int scanCode, int modifiers) {
        return ChainRecipeQuantityInput.key(key, scanCode, modifiers);
    }

    public static boolean quantityCharacter(char value, int modifiers) {
        return ChainRecipeQuantityInput.character(value, modifiers);
    }

    public static void blurQuantity() {
        ChainRecipeQuantityInput.clearFocus();
    }

    /**
     * Transfers for maximum use quantity 1. When execute is false, the call only reports a
     * NativeError for JEI to display.
     */
    public static Optional<IRecipeTransferError> transfer(CraftingRecipe recipe, IRecipeLayoutDrawable<?> drawable,
                                                           boolean maximum, boolean execute) {
        bindNative();

        var target = transferTarget(recipe, drawable);
        int quantity = maximum ? 1 : ChainRecipeQuantityInput.amount(target);
        var observed = available.get(ChainCraftingViewer.currentRecipeKey(recipe.m_6423_()));
        var nativeRecipe = ChainCraftingClient.nativeRecipe(recipe, target);
        var availability = nativeRecipe == null ? null : recipeAvailability(nativeRecipe.m_6423_(), target);
        ChainCraftingClient.NativeCandidate nativeCandidate = null;
        // Reasons for which the grid shown by JEI is checked locally instead.
        boolean authoritative = nativeRecipe == null || availability != null && Set.of("tool_prediction",
                "route_missing", "unsupported", "materials", "seed", "tool").contains(availability.reason());
        // The rendered layout is queued for the server only on the authoritative path.
        if (authoritative || availability != null && availability.ready()) {
            NativeCraftingLayout renderedLayout = renderedLayout(drawable, recipe, target, authoritative);
            // The native recipe and its row are looked up again after renderedLayout, which may
            // have queued a layout with ChainCraftingClient.
            if (authoritative) {
                nativeRecipe = ChainCraftingClient.nativeRecipe(recipe, target);
                availability = nativeRecipe == null ? null : recipeAvailability(nativeRecipe.m_6423_(), target);
            }
            nativeCandidate = ChainCraftingClient.nativeCandidate(recipe, target, renderedLayout,
                    observed != null && ChainCraftingNative.matchesOutput(target, observed.detail()));
            // The local candidate overrides the row when no row exists or the row is not ready. It
            // also overrides a ready row whose reason is not "native_chain" when the candidate has
            // materials and prefersNative agrees.
            if (nativeCandidate != null && (availability == null || !availability.ready() ||
                    !availability.reason().equals("native_chain") && nativeCandidate.materials() &&
                    NativeCraftingInputs.prefersNative(recipe, nativeCandidate.layout().grid(),
                            options(), maximum || quantity > 1))) {
                availability = new ChainCraftingViewer.Availability(
                        "", nativeCandidate.materials(),
                        nativeCandidate.materials() ? "native" : "materials", ItemStack.f_41583_, 0, 0, 0);
            }
        }
        // Records what JEI displayed this frame, capped at MAX_VISIBLE_RECIPES, for endRecipeTick
        // to compare with wanted.
        if (collecting && collectingRecipes.size() < ChainCraftingViewer.MAX_VISIBLE_RECIPES) {
            collectingRecipes.add(nativeRecipe == null ? recipe.m_6423_() : nativeRecipe.m_6423_());
        }
        // Later overrides take precedence: an execution with quantity 0 reports "quantity", not
        // "busy".
        if (availability == null && nativeRecipe == null) {
            availability = new ChainCraftingViewer.Availability(
                    "", false, "unsupported", ItemStack.f_41583_, 0, 0, 0);
        }
        if (executing() || !nativeMenu.m_142621_().m_41619_()) {
            availability = new ChainCraftingViewer.Availability(
                    "", false, executing() ? "busy" : "cursor", ItemStack.f_41583_, 0, 0, 0);
        }
        if (availability == null) {
            availability = new ChainCraftingViewer.Availability(
                    "", false, "waiting", ItemStack.f_41583_, 0, 0, 0);
        }
        if (quantity == 0) {
            availability = new ChainCraftingViewer.Availability(
                    "", false, "quantity", ItemStack.f_41583_, 0, 0, 0);
        }
        // A ready row still returns an error when only checking; it is COSMETIC, so JEI keeps the
        // button enabled.
        if (!execute || !availability.ready()) {
            return Optional.of(new NativeError(availability, quantity));
        }

        // The new execution nonce is what progress() matches, and clearing the rows hides stale
        // availability while crafting.
        execution = nextNonce();
        executionAt = ticks;
        available.clear();
        if (availability.reason().equals("native") && nativeCandidate != null) {
            var request = new ChainCraftingNetwork.NativeCraftRequest(
                    menu, execution, nativeCandidate.layout(), maximum, options());
            ChainCraftingNetwork.CHANNEL.sendToServer(quantity > 1 ?
                    new ChainCraftingNetwork.NativeQuantityRequest(request, quantity) : request);
        } else {
            // availability can be ready here only if it came from recipeAvailability with a non-null
            // nativeRecipe, so nativeRecipe is set on this path.
            var request = new ChainCraftingNetwork.ViewerCraftRequest(
                    menu, execution, nativeRecipe.m_6423_(), maximum,
                    ChainCraftingViewer.craftOptions(options(), nativeRecipe.m_6423_(), target));
            ChainCraftingNetwork.CHANNEL.sendToServer(
                    quantity > 1 ? new ChainCraftingNetwork.ViewerQuantityRequest(request, quantity) : request);
        }
        return Optional.empty();
    }

    /**
     * A cache hit needs the same drawable instance, the same menu m_182424_ value and the same
     * target choice. If a layout is to be queued and its signature is not queued anymore, it is
     * queued again and the entry updated.
     */
    private static NativeCraftingLayout renderedLayout(
            IRecipeLayoutDrawable<?> drawable, CraftingRecipe recipe, ItemStack target, boolean queue) {
        if (drawable == null || target.m_41619_()) {
            return null;
        }
        RenderedLayout cached = renderedLayouts.get(drawable);
        String displayedTarget = ChainCraftingPlan.itemChoice(target);
        if (cached != null && cached.state() == nativeMenu.m_182424_() &&
                cached.target().equals(displayedTarget)) {
            if (queue && cached.layout() != null && (cached.queued() == null ||
                    !ChainCraftingClient.layoutQueued(cached.queued()))) {
                String signature = cached.queued() == null ? cached.layout().signature() : cached.queued();
                ChainCraftingClient.queueLayout(cached.layout(), signature);
                renderedLayouts.put(drawable, new RenderedLayout(
                        cached.state(), displayedTarget, cached.layout(), signature));
            }
            return cached.layout();
        }
        var grid = new ArrayList<ItemStack>(Collections.nCopies(9, ItemStack.f_41583_));
        var accessible = ChainCraftingClient.accessibleItems().stream().map(ItemStack::m_41777_).toList();
        boolean ok = true;
        var slots = new HashSet<Integer>();
        for (var slot : drawable.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.INPUT)) {
            if (!(slot instanceof IRecipeSlotDrawable view)) {
                ok = false;
                break;
            }
            var rect = view.getRect();
            // Positions come from the slot rectangle minus one pixel. A slot at (19, 37) gives
            // column 18 and row 36, so index 1 + 2 * 3 = 7.
            int column = rect.m_110085_() - 1;
            int row = rect.m_110086_() - 1;
            // Only slots on the 3x3 grid with 18-pixel spacing map to crafting positions.
            if (column < 0 || row < 0 || column > 36 || row > 36 || column % 18 != 0 ||
                    row % 18 != 0 || !slots.add(column / 18 + row / 18 * 3)) {
                ok = false;
                break;
            }
            // Up to 128 choices per slot are compared with the accessible items; the first
            // accessible match is used, and slots without one keep the displayed stack.
            var choices = slot.getItemStacks().limit(128L).toList();
            ItemStack chosen = accessible.stream()
                    .filter(item -> !item.m_41619_() && choices.stream().anyMatch(option -> ItemStack.m_150942_(item, option)))
                    .findFirst().orElse(ItemStack.f_41583_);
            ItemStack displayed = slot.getDisplayedItemStack().orElse(ItemStack.f_41583_);
            // The count comes from the matching choice, defaulting to 1. Subtracting it from the
            // accessible stack lets later slots draw down the same supply.
            int count = chosen.m_41619_() ? 0 : choices.stream()
                    .filter(option -> ItemStack.m_150942_(chosen, option))
                    .findFirst().map(ItemStack::m_41613_).orElse(1);
            var item = chosen.m_41619_() ? displayed : chosen.m_255036_(count);
            if (!chosen.m_41619_()) {
                chosen.m_41774_(Math.min(chosen.m_41613_(), count));
            }
            grid.set(column / 18 + row / 18 * 3, item);
        }
        NativeCraftingLayout layout = null;
        // Grids that are empty or had an unusable slot produce no layout, and a rejected
        // constructor also leaves null. Null is cached too, so the grid is rebuilt only when state
        // or target changes.
        if (ok && grid.stream().anyMatch(item -> !item.m_41619_())) {
            try {
                layout = new NativeCraftingLayout(recipe.m_6423_(), target, grid);
            } catch (IllegalArgumentException invalid) {
                // not a valid crafting layout
            }
        }
        String signature = queue && layout != null ? layout.signature() : null;
        if (signature != null) {
            ChainCraftingClient.queueLayout(layout, signature);
        }
        // Clearing everything at 128 entries bounds the cache without tracking which drawables are
        // still alive.
        if (renderedLayouts.size() >= 128) {
            renderedLayouts.clear();
        }
        renderedLayouts.put(drawable, new RenderedLayout(
                nativeMenu.m_182424_(), displayedTarget, layout, signature));
        return layout;
    }

    /**
     * True for the focused item itself, for any item of a tree node, or for any stack accepted by
     * an ingredient slot that a node fills in its parent recipe. Only slots 0 to 8 are considered,
     * and nodes are grouped by Item so a lookup only compares stacks of the same Item.
     */
    private static boolean containsOutput(ItemStack output) {
        if (ItemStack.m_150942_(output, focused)) {
            return true;
        }
        var minecraft = Minecraft.m_91087_();
        if (tree == null || minecraft.f_91073_ == null) {
            return false;
        }
        if (membershipRevision != viewRevision) {
            memberItems.clear();
            memberIngredients.clear();
            var seenIngredients = new HashSet<IngredientSlot>();
            var recipes = ChainCraftingClient.recipeIndex();
            for (var node : tree.nodes()) {
                memberItems.computeIfAbsent(node.item().m_41720_(), ignored -> new ArrayList<>()).add(node.item());
                var key = new IngredientSlot(node.parentRecipe(), node.slot());
                if (node.parentRecipe() != null && node.slot() >= 0 && node.slot() < 9 && seenIngredients.add(key)) {
                    var recipe = recipes.recipe(node.parentRecipe(), tree.nodes().get(node.parent()).item());
                    if (recipe != null) {
                        memberIngredients.add(recipes.grid(recipe).get(node.slot()));
                    }
                }
            }
            membershipRevision = viewRevision;
        }
        return memberItems.getOrDefault(output.m_41720_(), List.of()).stream()
                .anyMatch(item -> ItemStack.m_150942_(output, item)) ||
                memberIngredients.stream().anyMatch(ingredient -> ingredient.test(output));
    }

    public static ItemStack recordedOutput(CraftingRecipe recipe) {
        ItemStack output = recipe.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_());
        if (!output.m_41619_()) {
            return output;
        }
        // Without a fixed output, fall back to the selected, then the focused item.
        if (!selected.m_41619_() && ChainCraftingClient.recipeMatches(recipe, selected)) {
            return selected;
        }
        return !focused.m_41619_() && ChainCraftingClient.recipeMatches(recipe, focused) ? focused : output;
    }

    /**
     * With a focus, exclusions belong to the focused chain; without one, to the recipe's own
     * output.
     */
    public static ItemStack exclusionTarget(CraftingRecipe recipe) {
        return focused.m_41619_() ? recordedOutput(recipe) : focused.m_41777_();
    }

    public static boolean recipeBlocked(CraftingRecipe recipe) {
        return ChainCraftingPlans.blocked(exclusionTarget(recipe)).contains(recipe.m_6423_());
    }

    /**
     * Refused while disabled, executing, or for unsupported recipes, blocked choices or outputs
     * with no native recipe. An output outside the focused tree becomes a new terminal with its
     * own chosen recipe. An output inside it sets the choice on the focused plan and rebuilds the
     * view.
     */
    public static boolean record(CraftingRecipe recipe) {
        if (!nativeEnabled() || executing() || !ChainCraftingPlanner.supported(recipe)) {
            return false;
        }
        ItemStack output = recordedOutput(recipe);
        if (output.m_41619_()) {
            return false;
        }
        recipe = ChainCraftingClient.nativeRecipe(recipe, output);
        if (recipe == null) {
            return false;
        }
        boolean inside = !focused.m_41619_() && containsOutput(output);
        ItemStack target = inside ? focused : output;
        if (ChainCraftingPlans.blocked(target).contains(recipe.m_6423_())) {
            return false;
        }
        if (!inside) {
            if (!ChainBookmarkGroups.addTerminal(output)) {
                return false;
            }
            ChainCraftingPlans.viewerRecipe(output, output, recipe.m_6423_());
            ChainBookmarkGroups.refresh();
            return true;
        }
        if (!ChainCraftingPlans.viewerRecipe(focused, output, recipe.m_6423_())) {
            return false;
        }
        changed(true);
        return true;
    }

    /**
     * Returns the hovered recipe only while native mode is on, the same screen is still open, the
     * mouse is over that layout and the planner supports the recipe; otherwise null.
     */
    public static CraftingRecipe bookmarkRecipe(double mouseX, double mouseY) {
        return !nativeEnabled() || hoveredScreen != Minecraft.m_91087_().f_91080_ ||
                hovered == null || hoveredLayout == null ||
                !hoveredLayout.isMouseOver(mouseX, mouseY) || !ChainCraftingPlanner.supported(hovered) ? null : hovered;
    }

    /** Handles JEI's bookmark input over a hovered recipe by recording that recipe. */
    public static Optional<?> bookmarkInput(Object handler, Object input) {
        CraftingRecipe recipe = bookmarkRecipe(JeiInternals.mouseX(input), JeiInternals.mouseY(input));
        if (recipe == null) {
            return Optional.empty();
        }
        IRecipeLayoutDrawable<?> layout = hoveredLayout;
        Screen screen = hoveredScreen;
        if (!JeiInternals.simulate(input)) {
            record(recipe);
        }
        return Optional.of(JeiInternals.bookmarkHandler(handler, (x, y) -> hoveredLayout == layout &&
                Minecraft.m_91087_().f_91080_ == screen && layout.isMouseOver(x, y)));
    }

    /**
     * Same as bookmarkInput, but reads the current mouse position and records at once.
     */
    public static boolean bookmarkHoveredRecipe() {
        CraftingRecipe recipe = bookmarkRecipe(JeiInternals.mouseX(), JeiInternals.mouseY());
        if (recipe == null) {
            return false;
        }
        record(recipe);
        return true;
    }

    public static Component bookmarkKeyName() {
        return JeiInternals.key("getBookmark").getTranslatedKeyMessage();
    }

    /**
     * Looks in the focused plan when the output is inside it, otherwise in the output's own plan,
     * which must be grouped. Saved choices are compared as strings. For the focus, the cached
     * options are also checked, which covers choices not saved in the plan.
     */
    public static boolean recorded(CraftingRecipe recipe) {
        if (!nativeEnabled()) {
            return false;
        }
        ItemStack output = recordedOutput(recipe);
        CraftingRecipe nativeRecipe = ChainCraftingClient.nativeRecipe(recipe, output);
        if (nativeRecipe == null) {
            return false;
        }
        ItemStack target = !focused.m_41619_() && containsOutput(output) ? focused : output;
        var saved = ChainCraftingPlans.get(target);
        return saved != null && (target == focused || ChainCraftingPlans.grouped(target)) &&
                (nativeRecipe.m_6423_().toString().equals(saved.choices().get(ChainCraftingPlan.itemChoice(output))) ||
                target == focused && cachedOptions != null && nativeRecipe.m_6423_()
                        .equals(cachedOptions.choices().get(ChainCraftingPlan.itemChoice(output))));
    }

    /**
     * True when the node's recipe comes from the merged cached options but is not the choice
     * stored in the focused target's own viewer plan.
     */
    public static boolean inherited(ChainCraftingPlan.Node node) {
        return node != null && node.recipe() != null && !focused.m_41619_() &&
                cachedOptions != null &&
                node.recipe().equals(cachedOptions.choices().get(ChainCraftingPlan.itemChoice(node.item()))) &&
                !node.recipe().toString().equals(ChainCraftingPlans.viewer(focused).choices()
                        .get(ChainCraftingPlan.itemChoice(node.item())));
    }
}
