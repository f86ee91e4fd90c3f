/*
 * Keeps the client's crafting state in step with the player's open menu and sends it to the
 * server. recipeIndex builds a recipe index bound to the menu's non-result slots and caches it
 * until the level authority, the menu or the menu's m_182424_ value changes. Displayed recipes are
 * resolved to native recipes and layouts through that index, and layout hints are queued and sent
 * to the server in batches. A protection policy is requested per menu, and ticks, packets and
 * screen input are routed to EMI when it is enabled, otherwise to JEI when it is loaded. Every
 * cache is cleared on logout, on unload and when recipes or tags change.
 */
package org.galrora.chaincrafting.client.crafting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;
import org.galrora.chaincrafting.common.crafting.ChainCraftingNative;
import org.galrora.chaincrafting.common.crafting.ChainCraftingNetwork;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.common.crafting.ChainCraftingProtection;
import org.galrora.chaincrafting.common.crafting.ChainCraftingRecipeIndex;
import org.galrora.chaincrafting.common.crafting.NativeCraftingInputs;
import org.galrora.chaincrafting.common.crafting.NativeCraftingLayout;
import org.galrora.chaincrafting.integration.emi.ChainCraftingEmi;
import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.galrora.chaincrafting.integration.jei.ChainRecipeQuantityInput;

@Mod.EventBusSubscriber(modid = "chaincrafting", value = Dist.CLIENT)
public final class ChainCraftingClient {

    /**
     * Cached bound index. It is reused only while bindingAuthority, bindingMenu and bindingState
     * all still match the live values.
     */
    private static ChainCraftingRecipeIndex bindingIndex;
    private static ChainCraftingRecipeIndex bindingAuthority;
    private static AbstractContainerMenu bindingMenu;
    private static int bindingState;
    /**
     * Keyed by displayed recipe id, "|" and the target's item choice. It may hold null values, so
     * containsKey also caches misses.
     */
    private static final Map<String, CraftingRecipe> displayedRecipes = new LinkedHashMap<>();
    /**
     * Items from non-result slots whose rule allows consumption. It is rebuilt together with
     * bindingIndex.
     */
    private static List<ItemStack> bindingInventory = List.of();
    /**
     * Insertion order makes the oldest entry the one evicted at 128 and the first of each 32-entry
     * batch sent.
     */
    private static final Map<String, NativeCraftingLayout> pendingLayouts = new LinkedHashMap<>();
    /**
     * Signatures already sent. The set is dropped past 1024 entries or when the authority or menu
     * changes, so those layouts can be queued again.
     */
    private static final Set<String> sentLayouts = new HashSet<>();
    /**
     * materials is containsLayout's verdict on whether the accessible items cover every grid cell
     * of layout.
     */
    public record NativeCandidate(NativeCraftingLayout layout, boolean materials) {}

    /**
     * Record equality lets identical nativeCandidate arguments hit the cache.
     */
    private record CandidateKey(ResourceLocation recipe, String target, boolean observed, NativeCraftingLayout rendered) {}

    private static final Map<CandidateKey, NativeCandidate> nativeCandidates = new LinkedHashMap<>();
    /**
     * False from each ProtectionRequest until a ProtectionResult for the current menu arrives.
     * setProtection does nothing while it is false.
     */
    private static boolean protectionSynced;
    private static AbstractContainerMenu protectionMenu;

    private ChainCraftingClient() {}

    /**
     * Only nulling bindingIndex forces a rebuild. Authority and menu are unchanged, so pending and
     * sent layouts survive it.
     */
    public static void invalidateRecipeBindings() {
        bindingIndex = null;
        displayedRecipes.clear();
        nativeCandidates.clear();
    }

    /**
     * With no player, the unbound authority index is returned and no binding is recorded.
     */
    public static ChainCraftingRecipeIndex recipeIndex() {
        Minecraft mc = Minecraft.m_91087_();
        ChainCraftingRecipeIndex authority = ChainCraftingRecipeIndex.live(mc.f_91073_);
        if (mc.f_91074_ == null) return authority;
        AbstractContainerMenu menu = mc.f_91074_.f_36096_;
        if (bindingIndex != null && bindingAuthority == authority
                && bindingMenu == menu && bindingState == menu.m_182424_()) {
            return bindingIndex;
        }
        // Layouts are tied to an authority and a menu, so only a change of menu state keeps the
        // queue.
        if (bindingAuthority != authority || bindingMenu != menu) {
            pendingLayouts.clear();
            sentLayouts.clear();
        }
        ArrayList<ItemStack> items = new ArrayList<>();
        ArrayList<ChainCraftingPlanner.CellRule> rules = new ArrayList<>();
        // items and rules stay parallel by index, one pair for each non-result slot in menu order.
        for (Slot slot : menu.f_38839_) {
            if (slot instanceof ResultSlot) continue;
            items.add(slot.m_7993_());
            rules.add(new ChainCraftingPlanner.CellRule() {
                @Override
                public int limit(ItemStack item) {
                    return slot.m_5866_(item);
                }

                @Override
                public boolean accepts(ItemStack item) {
                    return slot.m_5857_(item);
                }

                @Override
                public boolean canExtract(ItemStack item) {
                    return slot.m_8010_(mc.f_91074_);
                }

                @Override
                public boolean canConsume(ItemStack item) {
                    return canExtract(item)
                            && ChainCraftingProtection.policy(mc.f_91074_).allowsSource(item);
                }
            });
        }
        bindingAuthority = authority;
        bindingMenu = menu;
        bindingState = menu.m_182424_();
        bindingInventory = new ArrayList<>();
        for (int cell = 0; cell < items.size(); cell++) {
            if (rules.get(cell).canConsume(items.get(cell))) {
                bindingInventory.add(items.get(cell).m_41777_());
            }
        }
        // Anything resolved against the previous binding is stale.
        displayedRecipes.clear();
        nativeCandidates.clear();
        return bindingIndex = authority.forInputs(
                items,
                rules);
    }

    /**
     * Returns null when displayed is null or its non-empty result doesn't match target. Results,
     * null included, are cached per recipe and item choice until a rebind or a newly remembered
     * layout clears them.
     */
    public static CraftingRecipe nativeRecipe(CraftingRecipe displayed, ItemStack target) {
        if (displayed == null || target.m_41619_() || Minecraft.m_91087_().f_91073_ == null) return null;
        ItemStack shown = displayed.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_());
        if (!shown.m_41619_() && !ItemStack.m_150942_(shown, target)) return null;
        ChainCraftingRecipeIndex index = recipeIndex();
        String key = displayed.m_6423_() + "|" + ChainCraftingPlan.itemChoice(target);
        if (displayedRecipes.containsKey(key)) return displayedRecipes.get(key);
        // Bounded by clearing everything once 512 entries are reached, not by evicting one.
        if (displayedRecipes.size() >= 512) displayedRecipes.clear();
        CraftingRecipe recipe = index.resolveDisplayed(displayed, target);
        if (recipe != null) {
            // Hints are queued only for a resolved recipe, so flushLayouts can later send them to
            // the server.
            for (NativeCraftingLayout hint : index.layoutHints(recipe.m_6423_(), target)) {
                queueLayout(hint);
            }
        }
        displayedRecipes.put(key, recipe);
        return recipe;
    }

    /**
     * The recipeIndex call refreshes bindingInventory before the list itself is handed out.
     */
    public static List<ItemStack> accessibleItems() {
        recipeIndex();
        return bindingInventory;
    }

    public static void queueLayout(NativeCraftingLayout layout) {
        queueLayout(layout, layout.signature());
    }

    public static void queueLayout(NativeCraftingLayout layout, String signature) {
        // recipeIndex runs first because a menu change empties both layout sets before the
        // duplicate check.
        ChainCraftingRecipeIndex index = recipeIndex();
        if (sentLayouts.contains(signature) || pendingLayouts.containsKey(signature)) return;
        // A newly remembered layout can change how displayed recipes resolve, so those cached
        // results are dropped.
        if (index.remember(layout)) displayedRecipes.clear();
        // Full queue: with 128 pending, the first-inserted signature is removed, so the size stays
        // at 128.
        if (pendingLayouts.size() >= 128) pendingLayouts.remove(pendingLayouts.keySet().iterator().next());
        pendingLayouts.put(signature, layout);
    }

    public static boolean layoutQueued(String signature) {
        return sentLayouts.contains(signature) || pendingLayouts.containsKey(signature);
    }

    /**
     * Each saved layout goes through queueLayout, so duplicates and null layouts are skipped.
     */
    public static void savedLayouts(ChainCraftingPlans.Saved saved) {
        if (saved == null) return;
        for (ChainCraftingPlans.SavedLayout stored : saved.layouts()) {
            NativeCraftingLayout layout = stored.layout();
            if (layout != null) queueLayout(layout);
        }
    }

    /**
     * Sends at most 32 of the oldest pending layouts in one request tagged with menu. With 40
     * pending, 32 move to sentLayouts and 8 wait for the next call.
     */
    public static void flushLayouts(int menu) {
        if (pendingLayouts.isEmpty()) return;
        List<Map.Entry<String, NativeCraftingLayout>> entries = pendingLayouts.entrySet()
                .stream()
                .limit(32)
                .toList();
        List<NativeCraftingLayout> layouts = entries.stream().map(Map.Entry::getValue).toList();
        ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.NativeLayoutsRequest(menu, layouts));
        for (Map.Entry<String, NativeCraftingLayout> entry : entries) {
            pendingLayouts.remove(entry.getKey());
            sentLayouts.add(entry.getKey());
        }
        // After this clear, queueLayout no longer recognises older signatures, so they may be sent
        // again.
        if (sentLayouts.size() > 1024) sentLayouts.clear();
    }

    /**
     * Returns null whenever the index has no native recipe for displayed's id. Layout precedence
     * is: the live grid (slots 1..9, when observed and slot 0 matches target and any grid slot
     * passes m_6657_), then rendered, then one built from the displayed recipe. Binding applies
     * only if it succeeds.
     */
    public static NativeCandidate nativeCandidate(
            CraftingRecipe displayed,
            ItemStack target,
            NativeCraftingLayout rendered,
            boolean observed) {
        ChainCraftingRecipeIndex index = recipeIndex();
        // Cached null results also count as hits below.
        CandidateKey key = new CandidateKey(
                displayed.m_6423_(),
                ChainCraftingPlan.itemChoice(target),
                observed,
                rendered);
        if (nativeCandidates.containsKey(key)) return nativeCandidates.get(key);
        // Without a native recipe for the id, every later step is skipped and the result is null.
        NativeCraftingLayout layout = index.nativeRecipe(displayed.m_6423_()) == null ? null : rendered;
        // Expects a player to exist, unlike recipeIndex.
        AbstractContainerMenu menu = Minecraft.m_91087_().f_91074_.f_36096_;
        if (observed && index.nativeRecipe(displayed.m_6423_()) != null
                && menu instanceof CraftingMenu
                && ChainCraftingNative.matchesOutput(target, menu.m_38853_(0).m_7993_())
                && menu.f_38839_.subList(1, 10).stream().anyMatch(Slot::m_6657_)) {
            try {
                layout = new NativeCraftingLayout(
                        displayed.m_6423_(),
                        target,
                        menu.f_38839_.subList(1, 10).stream().map(Slot::m_7993_).toList());
            } catch (IllegalArgumentException ignored) {
                // The grid contents don't form a valid layout; keep the previous one.
            }
        }
        // The fallback layout is built from the displayed recipe against the accessible items.
        if (layout == null && index.nativeRecipe(displayed.m_6423_()) != null) {
            layout = NativeCraftingLayout.displayed(displayed, target, bindingInventory);
        }
        if (layout != null && index.nativeRecipe(displayed.m_6423_()) != null) {
            // Binding fits the layout to the native recipe and bindingInventory. A null result
            // leaves the unbound layout in place.
            NativeCraftingLayout bound = NativeCraftingInputs.bind(
                    index.nativeRecipe(displayed.m_6423_()),
                    layout,
                    bindingInventory);
            if (bound != null) layout = bound;
        }
        NativeCandidate result = layout == null
                ? null
                : new NativeCandidate(
                        layout,
                        containsLayout(bindingInventory, menu, layout));
        // Cleared wholesale at 128 entries, like displayedRecipes.
        if (nativeCandidates.size() >= 128) nativeCandidates.clear();
        nativeCandidates.put(key, result);
        return result;
    }

    /**
     * Simulates consumption on m_41777_ results of the inventory, so cells draw from one shared
     * stock and a stack is never counted twice. For example, a cell needing 3 whose grid slot
     * holds 1 matching item that fails m_8010_ needs 2 more. Stacks of 1 and 4 then give 1 and 1,
     * leaving 3 for later cells.
     */
    private static boolean containsLayout(
            List<ItemStack> inventory,
            AbstractContainerMenu menu,
            NativeCraftingLayout layout) {
        List<ItemStack> stock = inventory.stream().map(ItemStack::m_41777_).toList();
        ChainCraftingProtection.Policy policy = ChainCraftingProtection.policy(Minecraft.m_91087_().f_91074_);
        for (int slot = 0; slot < 9; slot++) {
            ItemStack requested = layout.grid().get(slot);
            int left = requested.m_41613_();
            // A cell whose requested item the policy refuses fails the whole layout at once.
            if (!policy.allowsSource(requested)) return false;
            if (menu instanceof CraftingMenu) {
                Slot held = menu.m_38853_(slot + 1);
                // Items locked in the matching grid slot are not in bindingInventory because
                // canConsume rejects them, so they are credited here instead.
                if (!held.m_8010_(Minecraft.m_91087_().f_91074_)
                        && ItemStack.m_150942_(requested, held.m_7993_())) {
                    left -= Math.min(left, held.m_7993_().m_41613_());
                }
            }
            for (ItemStack source : stock) {
                if (left <= 0 || !ItemStack.m_150942_(source, requested)) continue;
                int used = Math.min(left, source.m_41613_());
                source.m_41774_(used);
                left -= used;
            }
            if (left > 0) return false;
        }
        return true;
    }

    /**
     * True only when nativeRecipe resolves and the bound recipe's m_8043_ output matches item.
     */
    public static boolean recipeMatches(CraftingRecipe recipe, ItemStack item) {
        if (recipe == null || item.m_41619_() || Minecraft.m_91087_().f_91073_ == null) return false;
        CraftingRecipe bound = nativeRecipe(recipe, item);
        return bound != null
                && ItemStack.m_150942_(
                        item,
                        bound.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_()));
    }

    /**
     * Every dispatcher below prefers EMI when this is true and falls back to JEI only when it is
     * false.
     */
    public static boolean emi() {
        return ModList.get().isLoaded("emi") && ChainCraftingEmi.enabled();
    }

    public static boolean nativeEnabled() {
        return emi() ? ChainCraftingEmi.active() :
                ModList.get().isLoaded("jei") && ChainCraftingJei.nativeEnabled();
    }

    public static boolean executing() {
        return emi() ? ChainCraftingEmi.executing() :
                ModList.get().isLoaded("jei") && ChainCraftingJei.executing();
    }

    public static ItemStack focused() {
        return emi() ? ChainCraftingEmi.focused() :
                ModList.get().isLoaded("jei") ? ChainCraftingJei.focused() : ItemStack.f_41583_;
    }

    /**
     * Drops the bindings first, so viewer refreshes triggered by the change see fresh data.
     */
    public static void changed() {
        invalidateRecipeBindings();
        if (emi()) ChainCraftingEmi.changed();
        else if (ModList.get().isLoaded("jei")) ChainCraftingJei.changed(true);
    }

    /**
     * Under EMI, target is not passed on; the viewer is only told that something changed.
     */
    public static void focus(ItemStack target) {
        if (emi()) ChainCraftingEmi.changed();
        else if (ModList.get().isLoaded("jei")) ChainCraftingJei.focus(target, false);
    }

    public static boolean protectionReady() {
        return protectionSynced;
    }

    /**
     * Ignored until the current menu's policy has arrived. It then stays unsynced until the server
     * answers with a ProtectionResult.
     */
    public static void setProtection(ChainCraftingProtection.Policy policy) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !protectionSynced) return;
        protectionSynced = false;
        ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.ProtectionRequest(
                player.f_36096_.f_38840_,
                policy));
        ChainRecipeExclusions.protectionChanged();
    }

    public static void protection(ChainCraftingNetwork.ProtectionResult packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Results for a menu other than the open one (compared by f_38840_) are discarded.
        if (mc.f_91074_ == null || mc.f_91074_.f_36096_.f_38840_ != packet.menu()) return;
        // Compared before update overwrites the local policy.
        boolean changed = !packet.policy().equals(ChainCraftingProtection.policy(mc.f_91074_));
        ChainCraftingProtection.update(mc.f_91074_, packet.policy());
        protectionSynced = true;
        // Bindings are rebuilt on every result because canConsume consults the policy. The full
        // changed() runs only when the policy differs.
        invalidateRecipeBindings();
        ChainRecipeExclusions.protectionChanged();
        if (changed) changed();
    }

    public static void viewer(ChainCraftingNetwork.ViewerResult packet) {
        if (emi()) ChainCraftingEmi.viewer(packet);
        else if (ModList.get().isLoaded("jei")) ChainCraftingJei.viewer(packet);
    }

    public static void refreshGroups() {
        if (ModList.get().isLoaded("jei")) ChainCraftingJei.refreshGroups();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A menu with a new identity that the context supports triggers one request with a null
        // policy, and setProtection waits for the reply.
        if (player != null && player.f_36096_ != protectionMenu
                && ChainCraftingContext.supported(player)) {
            protectionMenu = player.f_36096_;
            protectionSynced = false;
            ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.ProtectionRequest(
                    protectionMenu.f_38840_,
                    null));
        }
        // EMI also drives the exclusion overlay's tick, while JEI ticks its groups.
        if (emi()) {
            ChainCraftingEmi.tick();
            ChainRecipeExclusions.tick();
        }
        else if (ModList.get().isLoaded("jei")) ChainCraftingJei.tickGroups();
    }

    public static void progress(ChainCraftingNetwork.Progress packet) {
        if (emi()) ChainCraftingEmi.progress(packet);
        else if (ModList.get().isLoaded("jei")) ChainCraftingJei.progress(packet);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Plans are flushed before clearContext drops their context.
        ChainCraftingPlans.flush();
        clearContext();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only unloads whose level passes m_5776_ clear the context.
        if (event.getLevel().m_5776_()) clearContext();
    }

    private static void clearContext() {
        // A null protectionMenu makes the next tick request the policy again, even for the same
        // menu.
        protectionMenu = null;
        protectionSynced = false;
        ChainRecipeExclusions.reset();
        bindingIndex = null;
        bindingAuthority = null;
        bindingMenu = null;
        bindingInventory = List.of();
        displayedRecipes.clear();
        nativeCandidates.clear();
        pendingLayouts.clear();
        sentLayouts.clear();
        ChainCraftingPlans.clearContext();
        if (ModList.get().isLoaded("emi")) ChainCraftingEmi.clear();
        if (ModList.get().isLoaded("jei")) {
            ChainCraftingJei.clearNative();
            ChainBookmarkGroups.clear();
        }
    }

    @SubscribeEvent
    public static void recipes(RecipesUpdatedEvent event) {
        // The index is invalidated before changed(), so the rebind uses the new recipe manager.
        ChainCraftingRecipeIndex.invalidate(event.getRecipeManager());
        changed();
        refreshGroups();
    }

    @SubscribeEvent
    public static void tags(TagsUpdatedEvent event) {
        // Only tags from a server packet for the current connection's registry access count.
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) return;
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection == null || event.getRegistryAccess() != connection.m_105152_()) return;
        changed();
        refreshGroups();
    }

    /**
     * Highest priority lets the exclusion overlay, then JEI's quantity input, claim a key before
     * the screen does. Each cancels the event when it consumes it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void key(ScreenEvent.KeyPressed.Pre event) {
        if (ChainRecipeExclusions.key(
                event.getScreen(),
                event.getKeyCode(),
                event.getScanCode(),
                event.getModifiers()
        )) {
            event.setCanceled(true);
            return;
        }
        if (!emi() && ModList.get().isLoaded("jei") && ChainCraftingJei.quantityKey(
                event.getKeyCode(),
                event.getScanCode(),
                event.getModifiers())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quantityMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        // Right clicks that EMI's context handling accepts are consumed the same way.
        if (ChainRecipeExclusions.mouse(
                event.getScreen(),
                event.getMouseX(),
                event.getMouseY(),
                event.getButton())
                || event.getButton() == 1 && emi()
                && ChainCraftingEmi.context(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
            return;
        }
        if (!emi() && ModList.get().isLoaded("jei") && ChainRecipeQuantityInput.mouse(
                event.getScreen(),
                event.getMouseX(),
                event.getMouseY(),
                event.getButton())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exclusionMouseRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        if (ChainRecipeExclusions.release(event.getScreen(), event.getButton())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quantityCharacter(ScreenEvent.CharacterTyped.Pre event) {
        if (ChainRecipeExclusions.character(
                event.getScreen(),
                event.getCodePoint(),
                event.getModifiers())) {
            event.setCanceled(true);
            return;
        }
        if (!emi() && ModList.get().isLoaded("jei") && ChainCraftingJei.quantityCharacter(
                event.getCodePoint(),
                event.getModifiers())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exclusionScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (ChainRecipeExclusions.scroll(event.getScreen(), event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority on the post-render event draws the overlay after other post-render handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void exclusionRender(ScreenEvent.Render.Post event) {
        ChainRecipeExclusions.draw(
                event.getScreen(),
                event.getGuiGraphics(),
                event.getMouseX(),
                event.getMouseY(),
                event.getPartialTick());
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        ChainRecipeExclusions.reset();
        if (ModList.get().isLoaded("jei")) {
            ChainCraftingJei.blurQuantity();
            ChainRecipeQuantityInput.clearVisible();
        }
    }

    public static boolean searchFocused() {
        return emi() ? ChainCraftingEmi.searchFocused() :
                ModList.get().isLoaded("jei") && ChainCraftingJei.searchFocused();
    }
}
