/*
 * Regroups the bookmarks in JEI's overlay into crafting trees. When JEI rebuilds its bookmark
 * list, elements(BookmarkList, List) returns one of three things: the list unchanged, one flat row
 * per distinct item, or the focused item's root followed by its plan nodes, indented depth-first.
 * Each row is a dynamic proxy of IElement. Its Row handler forwards most calls to the real element
 * but takes over clicks, tooltips, bookmark lookups and render overlays. Static fields hold the
 * last source list, the built rows and a cache key; tick() reconciles grouped plans once per world
 * change.
 */
package org.galrora.chaincrafting.integration.jei;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.SafeIngredientUtil;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.bookmarks.IBookmark;
import mezz.jei.gui.bookmarks.IngredientBookmark;
import mezz.jei.gui.bookmarks.RecipeBookmark;
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.overlay.elements.IngredientElement;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.galrora.chaincrafting.client.crafting.ChainCraftingPlans;
import org.galrora.chaincrafting.client.crafting.ChainCraftingView;
import org.galrora.chaincrafting.client.crafting.ChainRecipeExclusions;
import org.galrora.chaincrafting.common.crafting.ChainCraftingMaterials;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.common.crafting.ChainCraftingViewer;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps crafting trees under their root in JEI's existing Bookmark Overlay.
 *
 * <p>Rows are proxied JEI elements. Their hierarchy is rebuilt when the
 * bookmark list is refreshed, and their depth is rendered in the overlay's item area.</p>
 */
public final class ChainBookmarkGroups {

    /**
     * World key that tick() last reconciled. An empty value means no reconciliation has run since
     * clear(), so the next non-empty world key triggers one.
     */
    private static String world = "";
    /**
     * World key the cached rows were built for; part of the cache check in elements.
     */
    private static String cachedWorld = "";
    /**
     * Plan key of the focused item when rows were last built, or empty when nothing was focused.
     */
    private static String cachedFocus = "";
    /**
     * Immutable copy of the last list JEI passed to elements, before grouping. originals() reads
     * it, and the cache check compares against it.
     */
    private static List<IElement<?>> source = List.of();
    /**
     * List last returned to JEI. Deferred click actions check membership in it, so clicks on rows
     * from an older build are ignored.
     */
    private static List<IElement<?>> rows = List.of();
    /**
     * Combined plan and view revision the rows were built against. The other methods set it to -1
     * to invalidate the cache.
     */
    private static int revision = -1;

    private ChainBookmarkGroups() {}

    /**
     * cachedWorld and cachedFocus are left as they are; resetting revision is what makes the next
     * elements call rebuild.
     */
    public static void clear() {
        world = "";
        source = List.of();
        rows = List.of();
        revision = -1;
    }

    public static void refresh() {
        refresh(false);
    }

    /**
     * Invalidates the cache, then passes firstPage straight to JEI's own refresh. removeTerminal
     * passes true; every other caller here passes false.
     */
    public static void refresh(boolean firstPage) {
        revision = -1;
        var bookmarks = ChainCraftingJei.bookmarks();
        if (bookmarks != null) bookmarks.refresh(firstPage);
    }

    /**
     * Returns a snapshot of the ungrouped list, or an empty list when JEI's bookmarks are
     * unavailable.
     */
    private static List<IElement<?>> originals() {
        var bookmarks = ChainCraftingJei.bookmarks();
        if (bookmarks == null) return List.of();
        // The returned list is discarded. This method copies source, which elements(BookmarkList,
        // List) assigns, so reading the list here is what keeps source current.
        bookmarks.list().getElements();
        return List.copyOf(source);
    }

    /**
     * Runs its body only when JEI's bookmarks exist and the world key is non-empty and differs
     * from world. It then groups every bookmarked item, seeds a recipe choice from recipe
     * bookmarks, ungroups grouped targets that have no bookmark, and adds legacy favorites as
     * terminals.
     */
    public static void tick() {
        var bookmarks = ChainCraftingJei.bookmarks();
        var currentWorld = ChainCraftingPlans.worldKey();
        if (bookmarks == null || currentWorld.isEmpty() || currentWorld.equals(world)) return;
        // Recorded before the batch, so later ticks in the same world skip reconciliation.
        world = currentWorld;
        // Apply all plan updates for the new world as one batch.
        ChainCraftingPlans.batch(() -> {
            // Plan keys of every bookmarked item, used after the loop to find grouped targets that
            // are no longer bookmarked.
            var terminals = new HashSet<String>();
            for (var original : originals()) {
                var target = original.getTypedIngredient().getItemStack().orElse(ItemStack.f_41583_);
                if (target.m_41619_()) continue;
                var preferences = ChainCraftingPlans.get(target);
                // A plan whose provided set contains "$explicit" keeps its choices, and a recipe
                // bookmark does not override them.
                boolean explicit = preferences != null && preferences.provided().contains("$explicit");
                terminals.add(ChainCraftingPlans.key(target));
                // saved is read before setGrouped; its choices decide below whether a recipe is
                // seeded.
                var saved = ChainCraftingPlans.viewer(target);
                ChainCraftingPlans.setGrouped(target, true, null);
                // Seeds the recipe id of a recipe bookmark as the viewer recipe for the target
                // itself. This happens only when the plan is not explicit, no choice is saved for
                // the item, and the planner supports that crafting recipe.
                if (!explicit
                        && !saved.choices().containsKey(ChainCraftingPlan.itemChoice(target))
                        && original.getBookmark().orElse(null) instanceof RecipeBookmark<?, ?> legacy
                        && legacy.getRecipe() instanceof CraftingRecipe recipe
                        && ChainCraftingPlanner.supported(recipe)) {
                    ChainCraftingPlans.viewerRecipe(target, target, recipe.m_6423_());
                }
            }
            // A grouped target whose key was not collected above has no bookmark in this world, so
            // it is ungrouped.
            for (var terminal : ChainCraftingPlans.groupedTargets()) {
                if (!terminals.contains(terminal.key())) ChainCraftingPlans.setGrouped(terminal.item(), false, null);
            }
            // Legacy favorites become terminals in JEI's bookmark list.
            for (var terminal : ChainCraftingPlans.legacyFavorites()) addTerminal(terminal.item());
        });
        // Refreshes after the batch so that the rebuilt rows see every update made inside it.
        refresh();
    }

    /**
     * Builds an ingredient bookmark for the stack. It returns null when JEI's runtime is
     * unavailable or the ingredient manager yields no typed ingredient.
     */
    private static IBookmark root(ItemStack stack) {
        var runtime = ChainCraftingJei.runtime();
        if (runtime == null) return null;
        var ingredient = runtime.getIngredientManager()
                .createTypedIngredient(VanillaTypes.ITEM_STACK, stack.m_255036_(1));
        if (ingredient.isEmpty()) return null;
        return IngredientBookmark.create(ingredient.get(), runtime.getIngredientManager());
    }

    /** Registers only a display terminal in JEI's list. */
    public static boolean addTerminal(ItemStack stack) {
        var bookmarks = ChainCraftingJei.bookmarks();
        // root is built before the null checks, so a missing runtime also makes this return false.
        var root = root(stack);
        if (bookmarks == null || root == null) return false;
        ChainCraftingPlans.viewer(stack);
        // A JEI bookmark is added only when no current original matches the stack. An existing
        // ingredient or recipe bookmark of the item counts as a match, so no duplicate is created.
        if (originals().stream().noneMatch(original -> ItemStack.m_150942_(stack,
                original.getTypedIngredient().getItemStack().orElse(ItemStack.f_41583_)))) {
            // If JEI refuses the add, this returns false before any grouping or refresh.
            if (!bookmarks.list().add(root)) return false;
        }
        // The grouped flag is only written when it is not set already.
        if (!ChainCraftingPlans.grouped(stack)) ChainCraftingPlans.setGrouped(stack, true, null);
        refresh();
        return true;
    }

    /**
     * Removes every bookmark whose item matches the stack, recipe bookmarks included, then
     * ungroups and unfocuses the item. Row.remove calls this for root and flat rows, and the
     * refresh returns JEI to the first page.
     */
    private static void removeTerminal(ItemStack stack) {
        var bookmarks = ChainCraftingJei.bookmarks();
        if (bookmarks == null) return;
        for (var row : originals()) {
            if (ItemStack.m_150942_(stack, row.getTypedIngredient().getItemStack()
                    .orElse(ItemStack.f_41583_))) row.getBookmark().ifPresent(bookmarks.list()::remove);
        }
        ChainCraftingPlans.setGrouped(stack, false, null);
        ChainCraftingJei.unfocus(stack);
        refresh(true);
    }

    /** Bridges JEI's own add/remove events. */
    public static void changed(IBookmark bookmark, boolean added) {
        var stack = bookmark.getElement().getTypedIngredient().getItemStack()
                .orElse(ItemStack.f_41583_);
        if (stack.m_41619_()) {
            revision = -1;
            return;
        }
        // With native grouping off, an added bookmark changes nothing but the cache.
        if (added && ChainCraftingJei.nativeEnabled()) {
            ChainCraftingPlans.viewer(stack);
            ChainCraftingPlans.setGrouped(stack, true, null);
        } else if (!added && originals().stream().noneMatch(row -> ItemStack.m_150942_(stack,
                row.getTypedIngredient().getItemStack().orElse(ItemStack.f_41583_)))) {
            // Keep the tree while a bookmark for that item still remains in JEI's list.
            ChainCraftingPlans.setGrouped(stack, false, null);
            ChainCraftingJei.unfocus(stack);
        }
        revision = -1;
    }

    /**
     * Uses the mouse position that JeiInternals tracks, for callers that have no coordinates of
     * their own.
     */
    private static Row<?> hovered() {
        return rowAt(JeiInternals.mouseX(), JeiInternals.mouseY());
    }

    /**
     * Asks the bookmark overlay, by reflection, for the slots under the position and maps each
     * slot's element back to its Row. It returns the first match, or null when there is no
     * runtime, no overlay, or no row under the pointer.
     */
    private static Row<?> rowAt(double mouseX, double mouseY) {
        var runtime = ChainCraftingJei.runtime();
        if (runtime != null && runtime.getBookmarkOverlay() != null) {
            var overlay = runtime.getBookmarkOverlay();
            var stream = (Stream<?>) JeiInternals.call(overlay, "getIngredientUnderMouse", mouseX, mouseY);
            return stream.map(slot -> row(JeiInternals.call(slot, "getElement")))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /** Opens the recipe exclusions for the row under the pointer. */
    public static boolean openContext(double mouseX, double mouseY) {
        var row = rowAt(mouseX, mouseY);
        if (row == null) return false;
        var node = row.node;
        // Root and flat rows may have no node, so their material is the target item itself.
        var material = node == null ? row.target : node.item();
        return ChainRecipeExclusions.open(row.target, material, row.contextRecipe(), mouseX, mouseY);
    }

    /** Focuses the tree of the hovered row. */
    public static boolean openHovered() {
        var row = hovered();
        if (row == null) return false;
        // Passes false as the collapse flag, the value click uses when the pointer is not on the
        // collapse arrow.
        ChainCraftingJei.focus(row.target, false);
        return true;
    }

    /** Removes the row behind the given element. */
    public static boolean bookmarkVirtual(IElement<?> element, boolean simulate) {
        var row = row(element);
        // Returns false so that JEI handles the element itself when native grouping is off or the
        // element is not a row. Otherwise the row handles removal, and does nothing while
        // simulating.
        if (!ChainCraftingJei.nativeEnabled() || row == null) return false;
        row.remove(simulate);
        return true;
    }

    /**
     * Returns originals untouched for any list other than JEI's bookmark list. For that list it
     * either reuses the cached rows or rebuilds them. The rebuild deduplicates items, then emits
     * flat rows at depth -1 when nothing is focused, or the focused root at depth 0 followed by
     * its tree.
     */
    public static List<IElement<?>> elements(BookmarkList owner, List<IElement<?>> originals) {
        var bookmarks = ChainCraftingJei.bookmarks();
        if (bookmarks == null || owner != bookmarks.list()) return originals;
        // source is replaced before the early returns below, and the previous value is kept so
        // the cache check below can see whether JEI's own list changed.
        var oldSource = source;
        source = List.copyOf(originals);
        if (!ChainCraftingJei.nativeEnabled()) {
            // Storing JEI's own list makes wide(rows), and so expanded(), false, because it holds
            // no Row proxies.
            rows = originals;
            revision = -1;
            return originals;
        }
        // An empty focused stack means no tree is focused, which gives an empty selectedKey.
        var selected = ChainCraftingJei.focused();
        var selectedKey = selected.m_41619_() ? "" : ChainCraftingPlans.key(selected);
        var currentWorld = ChainCraftingPlans.worldKey();
        // Multiplying by 31 keeps the two counters from cancelling out. For example, plan revision
        // 2 with view revision 5 gives 67, and plan revision 3 with view revision 5 gives 98.
        int currentRevision = ChainCraftingPlans.revision() * 31 + ChainCraftingJei.viewRevision();
        // Rows are reused only when the revision, world, focus and JEI's own list all match the
        // previous build.
        if (revision == currentRevision
                && currentWorld.equals(cachedWorld)
                && selectedKey.equals(cachedFocus)
                && originals.equals(oldSource)) return rows;
        revision = currentRevision;
        cachedWorld = currentWorld;
        cachedFocus = selectedKey;

        // One entry per plan key, in first-seen order. For example, a recipe bookmark followed by
        // an ingredient bookmark of the same item keeps the ingredient bookmark, at the recipe
        // bookmark's position, because re-putting a key in a LinkedHashMap keeps its insertion
        // order.
        var targets = new LinkedHashMap<String, IElement<?>>();
        for (var original : originals) {
            var target = original.getTypedIngredient().getItemStack().orElse(ItemStack.f_41583_);
            if (target.m_41619_()) continue;
            var key = ChainCraftingPlans.key(target);
            var old = targets.get(key);
            // Prefer an ingredient bookmark when the same item appears more than once.
            if (old == null || (!(old.getBookmark().orElse(null) instanceof IngredientBookmark)
                    && original.getBookmark().orElse(null) instanceof IngredientBookmark)) {
                targets.put(key, original);
            }
        }
        var output = new ArrayList<IElement<?>>();
        // Depth -1 marks flat terminal rows. They draw through the delegate's overlay and stop
        // their tooltip after the action hint.
        if (selected.m_41619_()) {
            for (var bookmark : targets.values()) {
                var target = bookmark.getTypedIngredient().getItemStack().orElseThrow();
                output.add(row(bookmark, target, null, -1, 1,
                        bookmark.getBookmark().orElse(null)));
            }
        } else {
            var root = targets.get(selectedKey);
            // A focused item with no bookmark gets a plain IngredientElement. It carries no
            // bookmark, so rootAnchor is null.
            if (root == null) {
                var fallback = ChainCraftingJei.runtime().getIngredientManager()
                        .createTypedIngredient(VanillaTypes.ITEM_STACK, selected)
                        .map(ingredient -> new IngredientElement<>(ingredient));
                root = fallback.orElse(null);
            }
            if (root != null) {
                var analysis = ChainCraftingJei.displayTree();
                var planned = ChainCraftingPlans.viewer(selected);
                // The display tree is used only when its target matches the focused item;
                // otherwise the saved viewer plan's nodes are used.
                var nodes = analysis != null && ItemStack.m_150942_(selected, analysis.target())
                        ? analysis.nodes() : planned.nodes();
                // Node 0 is treated as the root. Its required amount becomes the root row's count,
                // and the count is 1 when there are no nodes.
                var rootNode = nodes.isEmpty() ? null : nodes.get(0);
                var rootAnchor = root.getBookmark().orElse(null);
                output.add(row(root, selected, rootNode, 0,
                        rootNode == null ? 1 : rootNode.required(), rootAnchor));
                // Groups nodes by parent. Traversal starts from the children of 0 because the root
                // row was added above; deeper children are looked up by node id in append.
                var children = new HashMap<Integer, List<ChainCraftingPlan.Node>>();
                for (var node : nodes) {
                    children.computeIfAbsent(node.parent(), ignored -> new ArrayList<>()).add(node);
                }
                var roots = children.getOrDefault(0, List.of());
                // The last flag marks the final sibling, whose tree guide stops halfway down its
                // row.
                for (int i = 0; i < roots.size(); i++) {
                    append(output, selected, roots.get(i), 1, children, rootAnchor,
                            Set.of(), i + 1 == roots.size());
                }
            }
        }
        // Width of the widest "×amount" label among tree rows, so every row shares one count
        // column. For amounts 4 and 128 it is the width of "×128". A list of only flat rows gives
        // 0.
        int countWidth = output.stream().map(ChainBookmarkGroups::row)
                .filter(row -> row != null && row.depth >= 0)
                .mapToInt(row -> Minecraft.m_91087_().f_91062_.m_92895_("×" + row.amount))
                .max().orElse(0);
        for (var element : output) {
            var row = row(element);
            if (row != null) row.countColumnWidth = countWidth;
        }
        rows = List.copyOf(output);
        return rows;
    }

    /**
     * Wraps the delegate in a new Row and returns the row's proxy, which is what JEI receives.
     */
    private static <T> IElement<T> row(
            IElement<T> delegate, ItemStack target, ChainCraftingPlan.Node node,
            int depth, int amount, IBookmark anchor
    ) {
        return new Row<>(delegate, target, node, depth, amount, anchor).element;
    }

    /**
     * Recovers the Row behind an element. It returns null for anything that is not a proxy with a
     * Row handler, including JEI's own elements.
     */
    private static Row<?> row(Object element) {
        return element != null && Proxy.isProxyClass(element.getClass())
                && Proxy.getInvocationHandler(element) instanceof Row<?> row
                ? row : null;
    }

    /**
     * Adds the node's row, then recurses into its children, so each subtree directly follows its
     * parent. trunks holds the ancestor depths that still have later siblings, whose vertical
     * guides must continue through this row. For example, a depth-1 node that is not last adds 1,
     * so every row below it draws a guide at x 10.
     */
    private static void append(
            List<IElement<?>> output,
            ItemStack target,
            ChainCraftingPlan.Node node,
            int depth,
            Map<Integer, List<ChainCraftingPlan.Node>> children,
            IBookmark anchor,
            Set<Integer> trunks,
            boolean last
    ) {
        var item = ChainCraftingJei.runtime().getIngredientManager()
                .createTypedIngredient(VanillaTypes.ITEM_STACK, node.item());
        // A node whose item yields no typed ingredient is skipped together with its whole subtree.
        if (item.isEmpty()) return;
        var row = new Row<>(
                new IngredientElement<>(item.get()), target, node, depth, node.required(), anchor);
        // Stores an immutable copy, because the set passed in is shared with sibling calls.
        row.trunks = Set.copyOf(trunks);
        row.last = last;
        output.add(row.element);
        // Recursion stops below depth 32 and under nodes that ChainCraftingView.satisfied accepts,
        // so their children are not listed.
        if (depth >= 32 || ChainCraftingView.satisfied(node)) return;
        var nextTrunks = new HashSet<>(trunks);
        if (!last) nextTrunks.add(depth);
        var descendants = children.getOrDefault(node.id(), List.of());
        for (int i = 0; i < descendants.size(); i++) {
            append(output, target, descendants.get(i), depth + 1, children,
                    anchor, nextTrunks, i + 1 == descendants.size());
        }
    }

    /**
     * True when any element is a tree row at depth 0 or more. Flat rows at depth -1 do not count.
     */
    public static boolean wide(List<?> rows) {
        return rows.stream().map(ChainBookmarkGroups::row)
                .anyMatch(row -> row != null && row.depth >= 0);
    }

    public static boolean expanded() {
        return ChainCraftingJei.nativeEnabled() && wide(rows);
    }

    /** Merges each line of slots into a single slot of the given width. */
    public static List<Object> wideSlots(List<?> slots, int slotWidth) {
        // Groups slots by the y of their area, in encounter order. Each line becomes one slot at
        // its first slot's x and y, with the given width and that slot's height and padding. For
        // example, six slots at y 20 become one slot of width slotWidth.
        var lines = new LinkedHashMap<Integer, List<Object>>();
        for (var slot : slots) lines.computeIfAbsent(JeiInternals.area(slot).y(), ignored ->
                new ArrayList<>()).add(slot);
        var output = new ArrayList<Object>();
        for (var line : lines.values()) {
            var first = line.get(0);
            var area = JeiInternals.area(first);
            var replacement = JeiInternals.slot(
                    area.x(), area.y(), slotWidth, area.height(), JeiInternals.padding(first));
            // The merged slot is blocked when any slot in its line was blocked.
            JeiInternals.call(replacement, "setBlocked",
                    line.stream().anyMatch(JeiInternals::blocked));
            output.add(replacement);
        }
        return output;
    }

    /** Returns the overlay for the row held by the slot being drawn. */
    public static IDrawable renderRow(Object slot) {
        var row = row(JeiInternals.call(slot, "getElement"));
        // Flat rows and non-row elements get null here.
        if (row == null || row.depth < 0) return null;
        // The row keeps the slot's render area. The drawable and the click hit test read it at use
        // time, so the latest area always applies.
        row.area = (ImmutableRect2i) JeiInternals.call(slot, "getRenderArea");
        return row.createRenderOverlay();
    }

    /** Returns the overlay for the row behind the element being rendered. */
    static IDrawable renderElement(Object element, ImmutableRect2i area) {
        var row = row(element);
        if (row == null || row.depth < 0) return null;
        // Same handling as renderRow, for callers that already hold the element and its area.
        row.area = area;
        return row.createRenderOverlay();
    }

    /**
     * True only for root rows at least 24 wide when the pointer is inside the area and within its
     * leftmost 8 pixels, where draw paints the arrow. For example, with area x 100 and width 150,
     * mouseX 105 is true and 110 is false.
     */
    public static boolean collapseAt(int depth, ImmutableRect2i area, double mouseX, double mouseY) {
        return depth == 0 && area.width() >= 24
                && area.contains(mouseX, mouseY) && mouseX < area.x() + 8;
    }

    /** Returns the distinct items the parent recipe accepts in this node's slot. */
    private static List<ItemStack> alternatives(ChainCraftingPlan.Node node) {
        // Requires a node with a non-negative parent, a parent recipe id and a grid slot from 0 to
        // 8.
        if (node == null || node.parent() < 0 || node.parentRecipe() == null
                || node.slot() < 0 || node.slot() >= 9) return List.of();
        var minecraft = Minecraft.m_91087_();
        // Returns an empty list when Minecraft or its f_91073_ field is null.
        if (minecraft == null || minecraft.f_91073_ == null) return List.of();
        Recipe<?> parent = minecraft.f_91073_.m_7465_().m_44043_(node.parentRecipe()).orElse(null);
        // Only crafting recipes with at most nine entries from m_7527_ are considered.
        if (!(parent instanceof CraftingRecipe recipe) || recipe.m_7527_().size() > 9) return List.of();
        // Only shaped recipes that fit a 3x3 grid.
        if (recipe instanceof ShapedRecipe shaped
                && (shaped.m_44220_() > 3 || shaped.m_44221_() > 3)) return List.of();
        Ingredient accepted = ChainCraftingPlanner.gridIngredients(recipe).get(node.slot());
        // If the parent's slot ingredient does not accept the node's own item, no alternatives are
        // offered.
        if (!accepted.test(node.item().m_41777_())) return List.of();
        var output = new ArrayList<ItemStack>();
        var seen = new HashSet<String>();
        // Keeps each item the ingredient accepts once per itemChoice key. The tooltip and title
        // use the result only when it holds more than one item.
        for (var item : accepted.m_43908_()) {
            if (!item.m_41619_() && accepted.test(item.m_41777_())
                    && seen.add(ChainCraftingPlan.itemChoice(item))) {
                output.add(item.m_255036_(1));
            }
        }
        return List.copyOf(output);
    }

    /**
     * Invocation handler behind each row proxy. Depth -1 is a flat terminal, 0 the focused root,
     * and above 0 a plan material. target is the tree's focused item, and anchor is the bookmark
     * reported as this row's own.
     */
    private static final class Row<T> implements InvocationHandler {

        final IElement<T> delegate;
        final IElement<T> element;
        final IBookmark anchor;
        final ItemStack target;
        final ChainCraftingPlan.Node node;
        final List<ItemStack> alternatives;
        final int depth;
        final int amount;
        /**
         * Set by elements after every row exists. draw subtracts it when limiting the indent.
         */
        int countColumnWidth;
        Set<Integer> trunks = Set.of();
        boolean last;

        /**
         * Replaced on each render call. The click action and draw read it when they run.
         */
        ImmutableRect2i area = ImmutableRect2i.EMPTY;

        Row(IElement<T> delegate, ItemStack target, ChainCraftingPlan.Node node,
                int depth, int amount, IBookmark anchor) {
            this.delegate = delegate;
            // Stored as a single-count copy of the given stack.
            this.target = target.m_255036_(1);
            this.node = node;
            this.depth = depth;
            this.amount = amount;
            this.anchor = anchor;
            // Computed once per row; a rebuild creates new rows and so new alternatives.
            this.alternatives = ChainBookmarkGroups.alternatives(node);
            // The proxy implements only IElement, which makes the unchecked cast hold.
            this.element = (IElement<T>) Proxy.newProxyInstance(IElement.class.getClassLoader(),
                    new Class<?>[]{IElement.class}, this);
        }

        ITypedIngredient<T> getTypedIngredient() {
            return delegate.getTypedIngredient();
        }

        /**
         * equals and hashCode are identity-based, so rows.contains(element) matches only this
         * exact proxy; two proxies over one delegate are unequal. Unlisted methods are forwarded
         * to the delegate.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "Chain crafting row " + depth;
                    case "getBookmark" -> Optional.ofNullable(anchor);
                    case "createRenderOverlay" -> createRenderOverlay();
                    // A left click runs click, a right click runs context, and any other input
                    // goes to the delegate.
                    case "handleClick" -> leftClick(args[0])
                            ? click(args[0]) : contextClick(args[0])
                            ? context(args[0]) : method.invoke(delegate, args);
                    case "getTooltip" -> {
                        // The delegate's tooltip lines come first; this row's lines are appended
                        // after them.
                        method.invoke(delegate, args);
                        tooltip((ITooltipBuilder) args[0]);
                        yield null;
                    }
                    case "prepareAction" -> {
                        // Only left and right mouse clicks get this row's action; every other
                        // input uses the delegate's.
                        if (!leftClick(args[0]) && !contextClick(args[0]))
                            yield method.invoke(delegate, args);
                        // The screen is captured now. The action runs only if the same screen is
                        // still open, native grouping is on and this proxy is still in rows, so a
                        // stale row does nothing.
                        Screen screen = Minecraft.m_91087_().f_91080_;
                        yield Optional.of(JeiInternals.action(input -> {
                            var minecraft = Minecraft.m_91087_();
                            if (minecraft.f_91080_ == screen
                                    && ChainCraftingJei.nativeEnabled()
                                    && rows.contains(element)) {
                                // Right click opens exclusions, left click focuses or shows recipes.
                                if (contextClick(input)) context(input);
                                else click(input);
                            }
                        }, (x, y) -> area.contains(x, y)));
                    }
                    default -> method.invoke(delegate, args);
                };
            } catch (InvocationTargetException error) {
                // Unwraps reflective calls so that the delegate's exceptions propagate as their
                // own type.
                throw error.getCause();
            }
        }

        private boolean leftClick(Object data) {
            // Reads the input's key by reflection; the check holds only for a mouse key with the
            // left button.
            var key = (InputConstants.Key) JeiInternals.call(data, "getKey");
            return key.m_84868_() == InputConstants.Type.MOUSE
                    && key.m_84873_() == GLFW.GLFW_MOUSE_BUTTON_LEFT;
        }

        private boolean contextClick(Object data) {
            var key = (InputConstants.Key) JeiInternals.call(data, "getKey");
            return key.m_84868_() == InputConstants.Type.MOUSE
                    && key.m_84873_() == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        }

        private boolean context(Object input) {
            // A simulated input reports success without opening anything.
            if (JeiInternals.simulate(input)) return true;
            return ChainRecipeExclusions.open(
                    target, node == null ? target : node.item(), contextRecipe(),
                    JeiInternals.mouseX(input), JeiInternals.mouseY(input));
        }

        /** Uses the planned recipe of this row, falling back to the saved choice. */
        private ResourceLocation contextRecipe() {
            // The node's own recipe wins. Otherwise the saved choices are looked up by the node
            // key, or "root" when there is no node, and then by the item's choice key. A root row
            // without nodes therefore tries "root" and then itemChoice(target).
            if (node != null && node.recipe() != null) return node.recipe();
            var plan = ChainCraftingPlans.get(target);
            if (plan == null) return null;
            var choice = plan.choices().getOrDefault(
                    node == null ? "root" : node.key(),
                    plan.choices().get(ChainCraftingPlan.itemChoice(
                            node == null ? target : node.item())));
            // The saved choice is parsed with ResourceLocation.m_135820_; no saved choice gives
            // null.
            return choice == null ? null : ResourceLocation.m_135820_(choice);
        }

        void remove(boolean simulate) {
            // Does nothing while simulating or while a craft is executing.
            if (simulate || ChainCraftingJei.executing()) return;
            // Root and flat rows remove the whole terminal. Material rows always carry a node from
            // append, and they clear the recipe chosen for that item in the target's plan.
            if (depth <= 0) removeTerminal(target);
            else {
                // Clear the recipe chosen for this material.
                ChainCraftingPlans.viewerRecipe(target, node.item(), null);
                ChainCraftingJei.changed(true);
            }
        }

        private boolean click(Object input) {
            // Returns true even when skipped, so the input still counts as handled.
            if (JeiInternals.simulate(input) || ChainCraftingJei.executing()) return true;
            if (depth <= 0) {
                // Root and flat rows focus their target, collapsing it when the pointer is on the
                // arrow; material rows open the recipes for their item.
                ChainCraftingJei.focus(target, ChainBookmarkGroups.collapseAt(
                        depth, area, JeiInternals.mouseX(input), JeiInternals.mouseY(input)));
            } else ChainCraftingJei.showRecipes(node.item());
            return true;
        }

        private void tooltip(ITooltipBuilder tooltip) {
            // Lists up to six alternatives and counts the rest. For example, nine alternatives
            // show six names plus a "more" line with 3.
            if (alternatives.size() > 1) {
                tooltip.add(Component.m_237115_("galrora.chain.ui.native_alternatives")
                        .m_130940_(ChatFormatting.YELLOW));
                for (var alternative : alternatives.subList(
                        0, Math.min(6, alternatives.size()))) {
                    tooltip.add(Component.m_237113_("  ")
                            .m_7220_(alternative.m_41786_())
                            .m_130940_(ChatFormatting.GRAY));
                }
                if (alternatives.size() > 6) {
                    tooltip.add(Component.m_237110_(
                            "galrora.chain.ui.native_alternatives_more",
                            alternatives.size() - 6).m_130940_(ChatFormatting.GRAY));
                }
            }
            tooltip.add(Component.m_237115_("galrora.chain.ui.exclusion_context_hint")
                    .m_130940_(ChatFormatting.GRAY));
            // The action hint depends on depth and on whether the node has a recipe, with the
            // bookmark key's name as its argument.
            tooltip.add(Component.m_237110_(depth < 0 ? "galrora.chain.ui.native_terminal"
                    : depth == 0 ? "galrora.chain.ui.native_root"
                    : node.recipe() == null ? "galrora.chain.ui.native_material"
                    : "galrora.chain.ui.native_remove_recipe",
                    ChainCraftingJei.bookmarkKeyName()).m_130940_(ChatFormatting.GRAY));
            // Flat rows stop after the hint; amount, status and allocation apply only to tree
            // rows.
            if (depth < 0) return;
            // The amount line uses the pending text, the tool-uses text, or the plain amount text;
            // each is given amount.
            tooltip.add(Component.m_237110_(node != null
                    && node.reason().equals("native_pending")
                    ? "galrora.chain.ui.cause.native_pending"
                    : node != null && node.tool()
                    ? "galrora.chain.ui.native_tool_uses"
                    : "galrora.chain.ui.plan_amount", amount));
            if (ChainCraftingJei.inherited(node)) {
                tooltip.add(Component.m_237115_("galrora.chain.ui.native_shared")
                        .m_130940_(ChatFormatting.GRAY));
            }
            ChainCraftingViewer.Availability availability = ChainCraftingJei.availability(node);
            // Busy while executing and waiting when there is no availability. A ready row without
            // a recipe whose availability key does not start with "recipe/" gets the
            // material-ready text. Anything else not ready uses "galrora.chain.ui.cause." plus its
            // reason.
            tooltip.add(Component.m_237115_(ChainCraftingJei.executing()
                    ? "galrora.chain.ui.cause.busy"
                    : availability == null ? "galrora.chain.ui.cause.waiting"
                    : availability.ready() ? node != null && node.recipe() == null
                    && !availability.key().startsWith("recipe/")
                    ? "galrora.chain.ui.native_material_ready"
                    : "galrora.chain.ui.native_ready"
                    : "galrora.chain.ui.cause." + availability.reason()));
            if (availability != null && !availability.ready() && !availability.detail().m_41619_()) {
                // Several items are accepted here, so the shortage names no single item.
                if (alternatives.size() > 1 && node.recipe() == null
                        && availability.key().equals(node.key())) {
                    // The missing count is shown as at least 1, so a reported 0 appears as 1.
                    tooltip.add(Component.m_237110_(
                            "galrora.chain.ui.native_alternative_shortage",
                            Math.max(1, availability.missing())));
                } else tooltip.add(Component.m_237110_(
                        "galrora.chain.ui.native_shortage",
                        availability.detail().m_41786_(), Math.max(1, availability.missing())));
            }
            ChainCraftingMaterials.Report materials = ChainCraftingJei.materials();
            // Stock, shared and make counts come from the materials report's entry for this node's
            // key, when present.
            ChainCraftingMaterials.Allocation allocation = materials != null && node != null
                    ? materials.allocation(node.key()) : null;
            if (allocation != null) tooltip.add(Component.m_237110_(
                    "galrora.chain.ui.node_allocation", allocation.stock(),
                    allocation.shared(), allocation.make()));
            var analysis = ChainCraftingJei.tree();
            // The parent is used as an index into the current tree's nodes and is bounds-checked
            // first.
            if (node != null && node.parent() >= 0 && analysis != null
                    && node.parent() < analysis.nodes().size()) {
                tooltip.add(Component.m_237110_("galrora.chain.ui.native_parent",
                        analysis.nodes().get(node.parent()).item().m_41786_())
                        .m_130940_(ChatFormatting.GRAY));
            }
        }

        public IDrawable createRenderOverlay() {
            // Flat rows reuse the delegate's overlay when it has a no-argument
            // createRenderOverlay, and otherwise return null.
            if (depth < 0) {
                return JeiInternals.hasMethod(delegate, "createRenderOverlay", 0)
                        ? (IDrawable) JeiInternals.call(delegate, "createRenderOverlay") : null;
            }
            // Each drawable caches the font, language and name width, and rebuilds its truncated
            // label only when one of them changes.
            return new IDrawable() {
                private final String count = "×" + amount;
                private Font cachedFont;
                private Language cachedLanguage;
                private int cachedNameWidth = -1;
                private int countWidth;
                private String label = "";

                @Override public int getWidth() { return area.width(); }
                @Override public int getHeight() { return area.height(); }

                @Override
                public void draw(GuiGraphics graphics, int x, int y) {
                    var runtime = ChainCraftingJei.runtime();
                    // Nothing is drawn when the area is narrower than 16.
                    if (runtime == null || area.width() < 16) return;
                    var minecraft = Minecraft.m_91087_();
                    var availability = ChainCraftingJei.availability(node);
                    var usable = availability != null && availability.ready();
                    // The indent is capped by the width left after the count column and 70 pixels,
                    // and never exceeds 80. With width 200 and count width 12, maxIndent is 80,
                    // and depth 3 gives indent 30 and x0 38. With width 100 and count width 20,
                    // maxIndent is 10.
                    int maxIndent = Math.min(80, Math.max(0, area.width() - countColumnWidth - 70));
                    int indent = Math.min(depth * 10, maxIndent);
                    int x0 = Math.min(area.width() - 16, indent + 8);
                    var ingredient = getTypedIngredient();
                    if (depth == 0) {
                        // Root rows get a faint full-width band.
                        graphics.m_280509_(x, y - 1, x + area.width(), y + 17, 0x18FFFFFF);
                    }
                    boolean continuesAtIndent = false;
                    // Draws each ancestor guide that lies left of this row's indent. A guide at
                    // the same indent means the connector below must run the full row height.
                    for (int trunk : trunks) {
                        int guideX = Math.min(trunk * 10, maxIndent);
                        if (guideX < indent) graphics.m_280509_(
                                x + guideX, y - 1, x + guideX + 1, y + 17, 0xFF484848);
                        else if (guideX == indent) continuesAtIndent = true;
                    }
                    // The connector is a vertical line that stops at mid-height for a last child
                    // with no continuing guide, plus a horizontal line to the icon.
                    if (depth > 0 && x0 > 4) {
                        graphics.m_280509_(x + indent, y - 1, x + indent + 1,
                                y + (last && !continuesAtIndent ? 9 : 17), 0xFF484848);
                        graphics.m_280509_(x + indent + 1, y + 8, x + x0 - 3, y + 9, 0xFF484848);
                    }
                    // Rows that are not ready render their icon tinted grey. The tint is reset in
                    // finally, so a failing render leaves no tint on later draws.
                    if (!usable) {
                        graphics.m_280262_();
                        graphics.m_280246_(0.65F, 0.65F, 0.65F, 1F);
                    }
                    try {
                        SafeIngredientUtil.render(graphics,
                                runtime.getIngredientManager().getIngredientRenderer(ingredient.getType()), ingredient, x + x0, y);
                    } finally {
                        if (!usable) {
                            graphics.m_280262_();
                            graphics.m_280246_(1F, 1F, 1F, 1F);
                        }
                    }
                    int color = usable ? depth == 0 ? 0xFFF4F4F4 : 0xFFDEDEDE
                            : 0xff999999;
                    // Root rows with room draw the collapse arrow in the leftmost 8 pixels, which
                    // collapseAt also tests, and highlight it on hover.
                    if (depth == 0 && x0 >= 8) {
                        boolean arrowHovered = ChainBookmarkGroups.collapseAt(depth, area,
                                JeiInternals.mouseX(), JeiInternals.mouseY());
                        if (arrowHovered) graphics.m_280509_(x, y, x + 8, y + 16, 0x30FFFFFF);
                        int arrow = arrowHovered ? 0xFFF4F4F4 : 0xFFABABAB;
                        graphics.m_280509_(x + 1, y + 6, x + 6, y + 7, arrow);
                        graphics.m_280509_(x + 2, y + 7, x + 5, y + 8, arrow);
                        graphics.m_280509_(x + 3, y + 8, x + 4, y + 9, arrow);
                    }
                    var language = Language.m_128107_();
                    boolean cacheChanged = cachedFont != minecraft.f_91062_ || cachedLanguage != language;
                    // The count width is measured again only when the font or language changes.
                    if (cacheChanged) countWidth = minecraft.f_91062_.m_92895_(count);
                    int statusX = area.width() - 7;
                    // For example, with width 200, count width 12 and x0 38: countX is 176, statusX
                    // is 193, contentX is 58 and maxName is 112.
                    int countX = area.width() - 12 - countWidth;
                    int contentX = x0 + 20;
                    int maxName = countX - contentX - 6;
                    // The label is rebuilt when the font, the language or the available name width
                    // changes.
                    if (cacheChanged || cachedNameWidth != maxName) {
                        int ellipsisWidth = minecraft.f_91062_.m_92895_("…");
                        String nativeName = runtime.getIngredientManager()
                                .getIngredientHelper(ingredient.getType())
                                .getDisplayName(ingredient.getIngredient());
                        // Only the displayed title changes.
                        if (alternatives.size() > 1) nativeName = Component.m_237110_(
                                "galrora.chain.ui.native_alternative_name", nativeName).getString();
                        // The label is empty when not even an ellipsis fits, the full name when it
                        // fits, and otherwise cut to fit. For example, with maxName 112 and an
                        // ellipsis 6 wide, the name is cut to 106 pixels and the ellipsis
                        // appended.
                        label = maxName < ellipsisWidth ? "" : minecraft.f_91062_.m_92895_(nativeName)
                                <= maxName ? nativeName : minecraft.f_91062_.m_92834_(
                                nativeName, maxName - ellipsisWidth) + "…";
                        cachedFont = minecraft.f_91062_;
                        cachedLanguage = language;
                        cachedNameWidth = maxName;
                    }
                    // The title is truncated so it stays clear of the count and status columns.
                    if (!label.isEmpty()) {
                        graphics.m_280056_(minecraft.f_91062_, label, x + contentX, y + 4, color, true);
                    }
                    // The count is drawn only when it starts at least 20 pixels right of the icon.
                    if (countX >= x0 + 20) graphics.m_280056_(minecraft.f_91062_, count,
                            x + countX, y + 4, usable ? 0xFFB7BDB5 : 0xff888888, true);
                    // When there is room, ready rows draw a small green check and other rows draw
                    // a grey vertical bar with a dot beneath it.
                    if (statusX >= x0 + 18) {
                        if (usable) {
                            graphics.m_280509_(x + statusX, y + 8, x + statusX + 1, y + 10, 0xFF98BF8F);
                            graphics.m_280509_(x + statusX + 1, y + 9, x + statusX + 3, y + 11, 0xFF98BF8F);
                            graphics.m_280509_(x + statusX + 3, y + 7, x + statusX + 4, y + 10, 0xFF98BF8F);
                            graphics.m_280509_(x + statusX + 4, y + 6, x + statusX + 5, y + 8, 0xFF98BF8F);
                        } else {
                            graphics.m_280509_(x + statusX + 2, y + 5, x + statusX + 3, y + 9, 0xffa0a0a0);
                            graphics.m_280509_(x + statusX + 2, y + 10, x + statusX + 3, y + 11, 0xffa0a0a0);
                        }
                    }
                }
            };
        }
    }
}
