/*
 * Shows a client-side popup where the player can block or unblock one recipe for a target, either
 * in that plan or world-wide, restore a shared branch, and toggle material protection. A second
 * listing mode lets the player search blocked and excluded entries and remove them. Static state
 * holds the single active popup, the recipe hotspots registered by bookmarkButton, and the screen
 * and button of the last consumed press. Each input and render hook first calls owns, which closes
 * a popup whose screen or menu is stale and lays it out again when the plans or screen size
 * changed. rebuild is the one layout pass, and each action that changes plans or mode ends in
 * rebuild or close.
 */
package org.galrora.chaincrafting.client.crafting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.common.crafting.ChainCraftingProtection;
import org.galrora.chaincrafting.common.crafting.ChainCraftingRecipeIndex;
import org.galrora.chaincrafting.integration.emi.ChainCraftingEmi;
import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.galrora.chaincrafting.integration.jei.ChainRecipeQuantityInput;
import org.lwjgl.glfw.GLFW;

/**
 * Popup for blocking recipes of a target, managing the blocked list and toggling
 * material protection.
 */
public final class ChainRecipeExclusions {

    /**
     * Recipe areas registered by bookmarkButton for right-click opening; emptied by clearButtons
     * and reset, and scanned by mouse only when no popup owns the screen.
     */
    private static final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * The single open popup, or null; opening another replaces it, and close only drops this
     * reference.
     */
    private static ChainRecipeExclusions active;
    /**
     * Together with pressedButton, remembers a press that mouse consumed so that release can
     * consume the matching release once and then forget it.
     */
    private static Screen pressedScreen;
    private static int pressedButton = -1;

    /**
     * Area is copied at registration; viewport clips it, and a null viewport counts as covering
     * every point because contains accepts a null rectangle.
     */
    private record Hotspot(Screen screen, CraftingRecipe recipe, Rect2i area, Rect2i viewport) {}

    /**
     * Screen and menu are captured when the popup is built; owns closes the popup as soon as
     * either differs from the current one.
     */
    private final Screen screen;
    private final AbstractContainerMenu menu;
    private final ItemStack target;
    private final ItemStack branch;
    private final ResourceLocation recipe;
    private final int anchorX;
    private final int anchorY;
    private final List<Button> buttons = new ArrayList<>();
    private final List<Button> protectionButtons = new ArrayList<>();
    /**
     * Only shown and fed input in listing mode; its text filters the entries on every change.
     */
    private final EditBox search;
    /**
     * Filtered, sorted view for listing mode; scroll, selected and rowAt are all indices into this
     * list, so each rebuild must re-clamp them.
     */
    private List<Entry> entries = List.of();

    /**
     * Popup rectangle, recomputed by every rebuild before any button is added, because add places
     * buttons relative to it.
     */
    private Rect2i area;
    private Button restoreButton;
    /**
     * False shows the action buttons, true shows the blocked list with search and a back button.
     */
    private boolean listing;
    /**
     * In listing mode the number of visible list rows; in action mode the number of buttons that
     * fit in the popup height.
     */
    private int rows;
    private int scroll;
    private int actionScroll;
    /**
     * Keyboard-selected entry index, or -1 for none.
     */
    private int selected = -1;
    /**
     * Plans revision seen by the last rebuild; owns compares it with the current revision to
     * decide whether to lay out again.
     */
    private int revision = -1;
    private int screenWidth;
    private int screenHeight;

    /**
     * Must run while the target screen and player menu are current, since both are captured here
     * and used by owns to detect a stale popup.
     */
    private ChainRecipeExclusions(ItemStack target, ItemStack branch, ResourceLocation recipe, int x, int y) {
        Minecraft mc = Minecraft.m_91087_();
        this.screen = mc.f_91080_;
        this.menu = mc.f_91074_.f_36096_;
        this.target = target.m_255036_(1);
        this.branch = branch.m_255036_(1);
        this.recipe = recipe;
        this.anchorX = x;
        this.anchorY = y;
        this.search = new EditBox(mc.f_91062_, 0, 0, 180, 18, text("search"));
        this.search.m_94199_(128);
        this.search.m_257771_(text("blocked_search"));
        // Each text change shifts the indices of the filtered entries, so scroll returns to the
        // top and the selection is dropped before the list is rebuilt.
        this.search.m_94151_(value -> {
            this.scroll = 0;
            this.selected = -1;
            rebuild();
        });
        // Lays out immediately so that area is set before any hook draws or hit-tests the popup.
        rebuild();
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_("galrora.chain.ui." + key, args);
    }

    private static Component protection(String key, Object... args) {
        return Component.m_237110_("galrora.chain.protection." + key, args);
    }

    /**
     * Called when the protection policy changes, so toggle labels and excluded-material entries
     * reflect the new policy.
     */
    public static void protectionChanged() {
        if (active != null) active.rebuild();
    }

    /**
     * Uses half-open bounds: an area at x 10 with width 20 accepts x from 10 up to but not
     * including 30. A null area accepts every point.
     */
    private static boolean contains(Rect2i area, double x, double y) {
        return area == null || x >= area.m_110085_() && x < area.m_110085_() + area.m_110090_()
                && y >= area.m_110086_() && y < area.m_110086_() + area.m_110091_();
    }

    private record Entry(ResourceLocation recipe, boolean global, ItemStack output, boolean material) {}

    public static void close() { active = null;
    }

    /**
     * Unlike close, also forgets the registered hotspots and any recorded press.
     */
    public static void reset() {
        close();
        clearButtons();
        pressedScreen = null;
        pressedButton = -1;
    }

    public static void clearButtons() { hotspots.clear();
    }

    /**
     * Only recipes the planner supports get a hotspot; the bounds are copied into a new rectangle,
     * and the current screen is recorded so mouse ignores hotspots from other screens.
     */
    public static void bookmarkButton(CraftingRecipe recipe, Rect2i bounds, Rect2i viewport) {
        if (ChainCraftingPlanner.supported(recipe)) {
            hotspots.add(new Hotspot(Minecraft.m_91087_().f_91080_, recipe,
                    new Rect2i(bounds.m_110085_(), bounds.m_110086_(), bounds.m_110090_(), bounds.m_110091_()), viewport));
        }
    }

    /**
     * The branch falls back to the target itself when there is no level, no recipe id, or the id
     * does not resolve to a recipe.
     */
    public static boolean open(ItemStack target, ResourceLocation recipe, double x, double y) {
        // Use the recipe's result as the branch when the recipe can be resolved.
        Minecraft mc = Minecraft.m_91087_();
        CraftingRecipe producer = mc.f_91073_ != null && recipe != null
                ? ChainCraftingRecipeIndex.live(mc.f_91073_).nativeRecipe(recipe) : null;
        ItemStack item = producer == null ? target : producer.m_8043_(mc.f_91073_.m_9598_());
        return open(target, item, recipe, x, y);
    }

    /**
     * Returns false without opening when native mode is off, no screen is open, or either stack
     * fails the m_41619_ check; otherwise it replaces any open popup.
     */
    public static boolean open(ItemStack target, ItemStack branch, ResourceLocation recipe, double x, double y) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ChainCraftingClient.nativeEnabled() || mc.f_91080_ == null || target.m_41619_() || branch.m_41619_())
            return false;
        if (!ChainCraftingClient.emi()) ChainRecipeQuantityInput.clearFocus();
        active = new ChainRecipeExclusions(target, branch, recipe, (int) x, (int) y);
        return true;
    }

    /**
     * Every hook except release depends on this check, which also refreshes the layout, so callers
     * can read active's fields right after it returns true.
     */
    private static boolean owns(Screen screen) {
        if (active == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (screen != active.screen || mc.f_91080_ != active.screen || mc.f_91074_ == null
                || mc.f_91074_.f_36096_ != active.menu || !ChainCraftingClient.nativeEnabled()) {
            close();
            return false;
        }
        // Lay out again when the plans or the screen size changed since the last layout.
        if (active.revision != ChainCraftingPlans.revision()
                || active.screenWidth != screen.f_96543_ || active.screenHeight != screen.f_96544_)
            active.rebuild();
        return true;
    }

    /**
     * Clears the buttons, protection list and restore reference first, so nothing from the
     * previous mode stays clickable.
     */
    private void rebuild() {
        Font font = Minecraft.m_91087_().f_91062_;
        buttons.clear();
        protectionButtons.clear();
        restoreButton = null;
        ChainCraftingProtection.Policy policy = ChainCraftingProtection.policy(Minecraft.m_91087_().f_91074_);
        if (listing) {
            List<Entry> all = new ArrayList<>();
            ChainCraftingPlans.Saved saved = ChainCraftingPlans.get(target);
            if (saved != null) {
                // Plan-blocked ids are stored as strings; entries that do not parse are skipped.
                for (String value : saved.blocked()) {
                    ResourceLocation id = ResourceLocation.m_135820_(value);
                    if (id != null) all.add(entry(id, false));
                }
            }
            for (ResourceLocation id : ChainCraftingPlans.globalBlocked()) all.add(entry(id, true));
            // Excluded materials become entries with global false and material true, showing the
            // item looked up by id instead of a recipe output.
            for (ResourceLocation id : policy.excluded())
                all.add(new Entry(id, false, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id)), true));
            String query = search.m_94155_().strip().toLowerCase(Locale.ROOT);
            // Matches the query against the id plus the display name. The sort puts non-global
            // entries first, because false orders before true, and then orders by id string, so
            // plan and material entries interleave.
            entries = all.stream().filter(entry -> query.isEmpty()
                    || (entry.recipe() + " " + name(entry).getString()).toLowerCase(Locale.ROOT).contains(query))
                    .sorted(Comparator.comparing(Entry::global).thenComparing(entry -> entry.recipe().toString()))
                    .toList();
            // With a screen height of 242, (242-82)/20 gives 8 rows at most. With 3 entries this
            // gives 3 rows, and with none it still gives 1 row for the empty message.
            rows = Math.min(Math.max(1, entries.size()), Math.min(8, Math.max(1, (screen.f_96544_ - 82) / 20)));
            // Height 74 plus 20 per row leaves 46 pixels above the list for the title and search
            // box and 28 below it for the back button.
            area = bounds(screen.f_96543_, screen.f_96544_, anchorX, anchorY, 280, 74 + rows * 20);
            // With 10 entries and 8 rows, scroll is capped at 2, and at 0 when everything fits.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - rows)));
            // Only the upper end is clamped, so a selection of -1 stays unselected.
            selected = Math.min(selected, entries.size() - 1);
            search.m_252865_(area.m_110085_() + 6);
            search.m_253211_(area.m_110086_() + 23);
            search.m_93674_(area.m_110090_() - 12);
            add(text("back"), area.m_110086_() + area.m_110091_() - 24, () -> {
                listing = false;
                search.m_93692_(false);
                rebuild();
            });
        } else {
            // Width starts at 188 and grows to the widest action label plus 20 pixels of padding.
            int width = 188;
            for (String key : List.of("block_here", "unblock_here", "block_global", "unblock_global", "restore_shared", "manage_blocked"))
                width = Math.max(width, font.m_92852_(text(key)) + 20);
            // Leave room for the protection toggle labels as well.
            width = Math.max(width, Math.max(font.m_92852_(protection("named", protection("off"))),
                    font.m_92852_(protection("enchanted", protection("off")))) + 20);
            // The extra 40 pixels hold the two block toggles that exist only when a recipe is
            // known. This makes 7 buttons at 168, or 5 at 128, fit exactly after the 28-pixel
            // margin.
            area = bounds(screen.f_96543_, screen.f_96544_, anchorX, anchorY, width, recipe == null ? 128 : 168);
            int y = area.m_110086_() + 22;
            if (recipe != null) {
                boolean here = ChainCraftingPlans.blockedHere(target, recipe);
                boolean global = ChainCraftingPlans.globalBlocked().contains(recipe);
                // Each label reflects the current state, and its action flips that state at the
                // plan or world scope.
                add(text(here ? "unblock_here" : "block_here"), y, () -> change(recipe, false, !here)); y += 20;
                add(text(global ? "unblock_global" : "block_global"), y, () -> change(recipe, true, !global)); y += 20;
            }
            restoreButton = add(text("restore_shared"), y, this::restore); y += 20;
            protectionButtons.add(add(protection("named", protection(policy.named() ? "on" : "off")), y,
                    () -> ChainCraftingClient.setProtection(new ChainCraftingProtection.Policy(!policy.named(), policy.enchanted(), policy.excluded())))); y += 20;
            protectionButtons.add(add(protection("enchanted", protection(policy.enchanted() ? "on" : "off")), y,
                    () -> ChainCraftingClient.setProtection(new ChainCraftingProtection.Policy(policy.named(), !policy.enchanted(), policy.excluded())))); y += 20;
            // The exclude toggle works on the branch item's registry id, offering allow when it is
            // already excluded.
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(branch.m_41720_());
            protectionButtons.add(add(protection(policy.excluded().contains(id) ? "allow_selected" : "exclude_selected", branch.m_41786_()), y,
                    () -> exclude(id, !policy.excluded().contains(id)))); y += 20;
            add(text("manage_blocked"), y, () -> {
                listing = true;
                rebuild();
                search.m_93692_(true);
            });
            // When bounds shrinks the popup on a small screen, fewer rows fit. A height of 92
            // gives (92-28)/20 = 3 rows, so 7 buttons allow an action scroll of up to 4.
            rows = Math.max(1, (area.m_110091_() - 28) / 20);
            // A negative bound, when all buttons fit, is raised to 0.
            actionScroll = Math.max(0, Math.min(actionScroll, buttons.size() - rows));
            for (int i = 0; i < buttons.size(); i++) {
                Button button = buttons.get(i);
                button.m_253211_(area.m_110086_() + 22 + (i - actionScroll) * 20);
                // Only the buttons inside the scrolled window are shown.
                button.f_93624_ = i >= actionScroll && i < actionScroll + rows;
            }
        }
        screenWidth = screen.f_96543_;
        screenHeight = screen.f_96544_;
        // Recorded last so that owns sees this layout as current until the plans change again.
        revision = ChainCraftingPlans.revision();
        // Protection buttons are disabled while a craft is executing or protection is not ready;
        // draw reapplies the same rule every frame.
        for (Button button : protectionButtons)
            button.f_93623_ = !ChainCraftingClient.executing() && ChainCraftingClient.protectionReady();
    }

    /**
     * Keeps a 4-pixel margin on every side. For a 320 by 240 screen, an anchor at (300, 10) and a
     * wanted size of 188 by 168, x becomes min(300, 320-188-4) = 128 and y stays 10.
     */
    static Rect2i bounds(int width, int height, int x, int y, int wantedWidth, int wantedHeight) {
        int w = Math.min(wantedWidth, Math.max(1, width - 8));
        int h = Math.min(wantedHeight, Math.max(1, height - 8));
        return new Rect2i(Math.max(4, Math.min(x, width - w - 4)), Math.max(4, Math.min(y, height - h - 4)), w, h);
    }

    /**
     * A recipe id that no longer resolves gets an empty output, and name then falls back to the id
     * text.
     */
    private Entry entry(ResourceLocation id, boolean global) {
        CraftingRecipe nativeRecipe = ChainCraftingRecipeIndex.live(Minecraft.m_91087_().f_91073_).nativeRecipe(id);
        ItemStack output = nativeRecipe == null ? ItemStack.f_41583_
                : nativeRecipe.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_());
        return new Entry(id, global, output.m_255036_(1), false);
    }

    private Component name(Entry value) {
        return value.output().m_41619_() ? Component.m_237113_(value.recipe().toString())
                : value.output().m_41786_();
    }

    /**
     * Creating a button requires area to be set already. The visible label is the label string
     * fitted by the font to the popup width minus 20, with the full label kept as the tooltip.
     * Each button is added to buttons in order, and that order fixes its row and the index checks
     * in draw.
     */
    private Button add(Component label, int y, Runnable action) {
        Font font = Minecraft.m_91087_().f_91062_;
        Button button = Button.m_253074_(Component.m_237113_(font.m_92834_(label.getString(),
                        Math.max(1, area.m_110090_() - 20))), ignored -> action.run())
                .m_257505_(Tooltip.m_257550_(label))
                .m_252987_(area.m_110085_() + 6, y, area.m_110090_() - 12, 18)
                .m_253136_();
        buttons.add(button);
        return button;
    }

    /**
     * Does nothing while executing or before protection is ready. Adding stops silently at
     * MAX_EXCLUDED, and the linked set ignores duplicates while keeping order.
     */
    private void exclude(ResourceLocation id, boolean exclude) {
        if (ChainCraftingClient.executing() || !ChainCraftingClient.protectionReady()) return;
        ChainCraftingProtection.Policy policy = ChainCraftingProtection.policy(Minecraft.m_91087_().f_91074_);
        LinkedHashSet<ResourceLocation> excluded = new LinkedHashSet<>(policy.excluded());
        if (exclude) {
            if (excluded.size() >= ChainCraftingProtection.MAX_EXCLUDED) return;
            excluded.add(id);
        } else excluded.remove(id);
        ChainCraftingClient.setProtection(new ChainCraftingProtection.Policy(
                policy.named(), policy.enchanted(), excluded));
    }

    /**
     * Material entries lift their exclusion, while recipe entries are unblocked at the scope they
     * were listed under.
     */
    private void remove(Entry entry) {
        if (entry.material()) exclude(entry.recipe(), false);
        else change(entry.recipe(), entry.global(), false);
    }

    /**
     * Stops quietly when executing or when nothing was restored. Otherwise it syncs the EMI view,
     * refocuses or notifies the client, and closes the popup.
     */
    private void restore() {
        if (ChainCraftingClient.executing() || !ChainCraftingPlans.restoreShared(target, branch)) return;
        if (ChainCraftingClient.emi()) ChainCraftingEmi.restore(branch);
        if (ChainCraftingClient.focused().m_41619_()) ChainCraftingClient.focus(target);
        else ChainCraftingClient.changed();
        close();
    }

    /**
     * On failure the player sees the block_limit message and the popup stays open. A plan-scope
     * change focuses the target when nothing is focused. The listing stays open for further
     * removals, while the action menu closes.
     */
    private void change(ResourceLocation id, boolean global, boolean block) {
        if (ChainCraftingClient.executing()) return;
        ChainCraftingPlans.viewer(target);
        if (!ChainCraftingPlans.setBlocked(target, List.of(id), global, block)) {
            Minecraft.m_91087_().f_91074_.m_5661_(text("block_limit"), true);
            return;
        }
        if (!global && ChainCraftingClient.focused().m_41619_()) ChainCraftingClient.focus(target);
        else ChainCraftingClient.changed();
        if (listing) rebuild();
        else close();
    }

    /**
     * Returning true consumes the event. While a popup owns the screen, every click is consumed,
     * and a click outside the area closes it. Otherwise right-clicks can open a popup from a
     * hotspot or a bookmark group.
     */
    public static boolean mouse(Screen screen, double x, double y, int button) {
        if (owns(screen)) {
            pressedScreen = screen; pressedButton = button;
            ChainRecipeExclusions current = active;
            if (!contains(current.area, x, y)) { close(); return true; }
            // Non-left clicks inside the popup are swallowed so they do not reach the screen
            // underneath.
            if (button != 0) return true;
            if (current.listing) {
                // Focus follows the click, so clicking outside the search box unfocuses it before
                // rows and buttons are tested.
                current.search.m_93692_(current.search.m_5953_(x, y));
                if (current.search.m_93696_()) {
                    current.search.m_6375_(x, y, button);
                    return true;
                }
                int row = current.rowAt(x, y);
                if (row >= 0 && !ChainCraftingClient.executing()) {
                    current.remove(current.entries.get(row)); return true;
                }
            }
            // Iterates a copy because a button action may call rebuild, which clears and refills
            // buttons during the loop.
            for (Button action : List.copyOf(current.buttons))
                if (action.m_6375_(x, y, button)) break;
            return true;
        }
        if (button == 1 && !ChainCraftingClient.emi() && ChainCraftingClient.nativeEnabled()) {
            for (Hotspot hotspot : List.copyOf(hotspots)) {
                if (hotspot.screen() == screen && contains(hotspot.area(), x, y)
                        && contains(hotspot.viewport(), x, y)) {
                    // If open refuses, the click is left unconsumed and no press is recorded.
                    if (!open(ChainCraftingJei.exclusionTarget(hotspot.recipe()),
                            ChainCraftingJei.recordedOutput(hotspot.recipe()), hotspot.recipe().m_6423_(), x, y)) return false;
                    pressedScreen = screen; pressedButton = button;
                    return true;
                }
            }
        }
        if (button == 1 && !ChainCraftingClient.emi()
                && ChainCraftingClient.nativeEnabled()
                && ChainBookmarkGroups.openContext(x, y)) {
            pressedScreen = screen; pressedButton = button;
            return true;
        }
        return false;
    }

    /**
     * The list begins 46 pixels below the popup top with 20-pixel rows. With the top at 20, a
     * mouse y of 111 gives (111-20-46)/20 = 2, plus a scroll of 1, giving entry 3 if it exists.
     */
    private int rowAt(double x, double y) {
        if (x < area.m_110085_() + 6 || x >= area.m_110085_() + area.m_110090_() - 6 || y < area.m_110086_() + 46 || y >= area.m_110086_() + 46 + rows * 20) return -1;
        int row = scroll + ((int) y - area.m_110086_() - 46) / 20;
        return row < entries.size() ? row : -1;
    }

    /**
     * Moves one step per event whatever the wheel amount, with positive amounts scrolling up. In
     * action mode rebuild clamps actionScroll and repositions the buttons.
     */
    public static boolean scroll(Screen screen, double amount) {
        if (!owns(screen)) return false;
        if (active.listing)
            active.scroll = Math.max(0, Math.min(active.scroll - (int) Math.signum(amount), Math.max(0, active.entries.size() - active.rows)));
        else {
            active.actionScroll -= (int) Math.signum(amount);
            active.rebuild();
        }
        return true;
    }

    /**
     * Every key is consumed while the popup is owned, so none reach the screen behind it.
     */
    public static boolean key(Screen screen, int key, int scan, int modifiers) {
        if (!owns(screen)) return false;
        if (key == GLFW.GLFW_KEY_ESCAPE) close();
        else if (active.listing && (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP)) {
            int step = key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
            // On an empty list this yields 0, which the Enter branch rejects through its bounds
            // check.
            active.selected = Math.max(0, Math.min(active.entries.size() - 1, active.selected + step));
            // Keeps the selection visible. With 8 rows, a scroll of 0 and selection moved to 8,
            // scroll becomes max(0, min(8, max(0, 1))) = 1.
            active.scroll = Math.max(0, Math.min(active.selected, Math.max(active.scroll, active.selected - active.rows + 1)));
        } else if (active.listing && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && active.selected >= 0 && active.selected < active.entries.size())
            active.remove(active.entries.get(active.selected));
        else if (active.listing) active.search.m_7933_(key, scan, modifiers);
        return true;
    }

    public static boolean character(Screen screen, char codePoint, int modifiers) {
        if (!owns(screen)) return false;
        if (active.listing) active.search.m_5534_(codePoint, modifiers);
        return true;
    }

    /**
     * Consumes the release that matches a consumed press even when that press closed the popup,
     * then falls back to the ownership check.
     */
    public static boolean release(Screen screen, int button) {
        if (pressedScreen == screen && pressedButton == button) {
            pressedScreen = null; pressedButton = -1;
            return true;
        }
        return owns(screen);
    }

    public static void tick() {
        if (owns(Minecraft.m_91087_().f_91080_) && active.listing) active.search.m_94120_();
    }

    /**
     * Pushes the pose, raises it by 500 in depth, and pops it in finally so the stack stays
     * balanced even if drawing throws.
     */
    public static void draw(Screen screen, GuiGraphics gui, int mouseX, int mouseY, float partial) {
        if (!owns(screen)) return;
        ChainRecipeExclusions current = active;
        Font font = Minecraft.m_91087_().f_91062_;
        Rect2i area = current.area;
        int x = area.m_110085_(), y = area.m_110086_(), w = area.m_110090_(), h = area.m_110091_();
        gui.m_280168_().m_85836_();
        // Raise the popup above the rest of the screen's contents.
        gui.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        try {
            // Three nested fills, each inset by one pixel, draw the frame, highlight and surface.
            gui.m_280509_(x, y, x + w, y + h, ChainCraftingTheme.FRAME); gui.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, ChainCraftingTheme.HIGHLIGHT);
            gui.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, ChainCraftingTheme.SURFACE);
            gui.m_280056_(font, font.m_92854_(text(current.listing ? "manage_blocked" : "recipe_exclusions"), w - 12).getString(), x + 6, y + 7, 0xFF373737, false);
            if (current.listing) {
                current.search.m_88315_(gui, mouseX, mouseY, partial);
                for (int row = current.scroll; row < Math.min(current.entries.size(), current.scroll + current.rows); row++) {
                    Entry entry = current.entries.get(row); int top = y + 46 + (row - current.scroll) * 20;
                    if (row == current.selected || row == current.rowAt(mouseX, mouseY))
                        gui.m_280509_(x + 6, top, x + w - 6, top + 18, 0xFFA8B0CF);
                    gui.m_280480_(entry.output(), x + 7, top + 1);
                    Component label = entry.material() ? protection("entry", current.name(entry))
                            : text(entry.global() ? "blocked_world_entry" : "blocked_plan_entry", current.name(entry));
                    gui.m_280056_(font, font.m_92854_(label, w - 50).getString(), x + 26, top + 5, ChainCraftingClient.executing() ? 0xFF777777 : 0xFF373737, false);
                    gui.m_280056_(font, "×", x + w - 17, top + 5, ChainCraftingClient.executing() ? 0xFF777777 : 0xFFAA0000, false);
                }
                if (current.entries.isEmpty()) gui.m_280056_(font, font.m_92854_(text("blocked_empty"), w - 12).getString(), x + 6, y + 51, 0xFF404040, false);
                // With 20 entries and 8 rows, the track is 160 and the thumb max(8, 64) = 64. A
                // scroll of 6 out of a maximum of 12 places the thumb (160-64)*6/12 = 48 pixels
                // down.
                if (current.entries.size() > current.rows) {
                    int track = current.rows * 20;
                    int thumb = Math.max(8, track * current.rows / current.entries.size());
                    int top = y + 46 + (track - thumb) * current.scroll / (current.entries.size() - current.rows);
                    gui.m_280509_(x + w - 6, y + 46, x + w - 4, y + 46 + track, 0xFF8B8B8B);
                    gui.m_280509_(x + w - 6, top, x + w - 4, top + thumb, 0xFF373737);
                }
            }

            for (int i = 0; i < current.buttons.size(); i++) {
                Button button = current.buttons.get(i);
                // Active states are recomputed each frame. During execution the action menu keeps
                // only its last button, manage_blocked, active, and protection buttons follow
                // their own readiness rule.
                button.f_93623_ = current.listing || i == current.buttons.size() - 1 || !ChainCraftingClient.executing();
                if (current.protectionButtons.contains(button))
                    button.f_93623_ = !ChainCraftingClient.executing() && ChainCraftingClient.protectionReady();
                // With a recipe present, index 1 is the world-wide toggle, which is disabled while
                // the world key is empty.
                if (!current.listing && current.recipe != null && i == 1
                        && ChainCraftingPlans.worldKey().isEmpty()) button.f_93623_ = false;
                button.m_88315_(gui, mouseX, mouseY, partial);
            }
            // Tooltips follow a fixed precedence: hovered list row, then any visible protection
            // button, then the restore button, then a general hint over the action area.
            int hovered = current.listing ? current.rowAt(mouseX, mouseY) : -1;
            if (hovered >= 0) {
                Entry entry = current.entries.get(hovered);
                gui.m_280666_(font, List.of(current.name(entry), Component.m_237113_(entry.recipe().toString()),
                                entry.material() ? protection("allow_selected", current.name(entry))
                                        : text(ChainCraftingClient.executing() ? "cause.busy"
                                        : entry.global() ? "unblock_world_hint" : "unblock_plan_hint")),
                        mouseX, mouseY);
            } else if (current.protectionButtons.stream().anyMatch(candidate ->
                    candidate.f_93624_ && candidate.m_5953_(mouseX, mouseY)))
                gui.m_280666_(font, List.of(protection("hint")), mouseX, mouseY);
            else if (current.restoreButton != null && current.restoreButton.f_93624_
                    && current.restoreButton.m_5953_(mouseX, mouseY))
                gui.m_280666_(font, List.of(text("exclusion_target", current.target.m_41786_()),
                                text("restore_shared_branch", current.branch.m_41786_()),
                                text("restore_shared_hint"), text("restore_shared_follow_hint")),
                        mouseX, mouseY);
            else if (!current.listing && mouseY >= y + 22 && mouseY < y + h - 6 && contains(area, mouseX, mouseY)) gui.m_280666_(font, List.of(text("exclusion_target", current.target.m_41786_()),
                    text("exclusion_shared_hint")), mouseX, mouseY);
        } finally {
            gui.m_280168_().m_85849_();
        }
    }
}
