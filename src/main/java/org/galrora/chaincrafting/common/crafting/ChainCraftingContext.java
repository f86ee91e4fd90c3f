/*
 * Builds, for a server player, a context over a crafting menu's grid, result slot and source
 * slots, and takes crafted results from it one recipe at a time. Registered WorkbenchAdapter
 * instances are asked first, in registration order, and a plain CraftingMenu is the fallback. A
 * context either hands recipe selection to its NativeAccess or, when it has none, refreshes the
 * result container itself and checks that the refreshed recipe matches. take runs validity,
 * authorization, cursor, selection, admission and protection checks in turn, and throws
 * ChainCraftingPlanner.Failure with a reason string at the first one that fails.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.fml.ModList;

import org.galrora.chaincrafting.api.WorkbenchAdapter;
import org.galrora.chaincrafting.mixin.minecraft.ChainCraftingResultAccessor;

public final class ChainCraftingContext {

    /**
     * Registration order sets priority: sources, create and supported each stop at the first
     * adapter whose supports returns true.
     */
    private static final List<WorkbenchAdapter> ADAPTERS = new CopyOnWriteArrayList<>();

    public static void register(WorkbenchAdapter adapter) {
        ADAPTERS.add(Objects.requireNonNull(adapter));
    }

    /**
     * Both constructors call galrora$enableSynchronization on a menu that implements this, before
     * any field is set.
     */
    public interface Synchronization {

        void galrora$enableSynchronization();
    }

    public interface NativeAccess {

        boolean valid(Player player);

        void select(CraftingRecipe recipe);

        /**
         * Defaults to false, so with an access that does not override it, take always calls select
         * first.
         */
        default boolean resultReady(CraftingRecipe recipe) {
            return false;
        }
    }

        public record Sources(int containers, int slots) {
        }

        /**
         * A supporting adapter decides first. Otherwise only an AdjacentCraftingMenu reports
         * sources, counting the slots of f_38839_ past the first 46, so a menu with 82 slots gives
         * 36. Any other menu gives zero for both counts.
         */
        public static Sources sources(Player player) {
            for (WorkbenchAdapter adapter : ADAPTERS) if (adapter.supports(player)) return adapter.sources(player);
            if (player.f_36096_ instanceof CraftingMenu menu) {
                return menu instanceof AdjacentCraftingMenu attached
                        ? new Sources(attached.sourceCount(), menu.f_38839_.size() - 46)
                        : new Sources(0, 0);
            }
            return new Sources(0, 0);
        }

        public final AbstractContainerMenu menu;
        public final List<Slot> grid;
        public final Slot result;
        public final ChainCraftingInventory inventory;
        private final ServerPlayer player;
        private final NativeAccess access;

        private ChainCraftingContext(ServerPlayer player, CraftingMenu menu) {
            if (menu instanceof Synchronization synchronization) synchronization.galrora$enableSynchronization();
            this.player = player; this.menu = menu;
            // The grid is slots 1 to 9 and the result is slot 0 of the menu.
            List<Slot> slots = new ArrayList<>(); for (int i = 1; i <= 9; i++) slots.add(menu.m_38853_(i));
            this.grid = List.copyOf(slots); result = menu.m_38853_(0);
            // Without an AdjacentCraftingMenu, the sources are f_38839_ from index 10 through 45,
            // which is 36 slots.
            inventory = new ChainCraftingInventory(player, menu instanceof AdjacentCraftingMenu attached ? attached.sources() : menu.f_38839_.subList(10, 46));
            // With no access, select refreshes the result itself and take decides readiness with
            // the fastbench check.
            access = null;
        }

        public ChainCraftingContext(ServerPlayer player, AbstractContainerMenu menu, List<Slot> grid, Slot result, List<Slot> sources, NativeAccess access) {
            if (menu instanceof Synchronization synchronization) synchronization.galrora$enableSynchronization();
            this.player = player; this.menu = menu; this.grid = List.copyOf(grid); this.result = result; this.access = access;
            this.inventory = new ChainCraftingInventory(player, sources);
        }

        public boolean valid(Player player) {
            // Needs the player's f_36096_ to be this exact menu, m_6875_ to pass, and the access,
            // if there is one, to agree.
            return player.f_36096_ == menu && menu.m_6875_(player) && (access == null || access.valid(player));
        }

        public CraftingRecipe nativeRecipe() {
            // Null unless the result slot's container is a ResultContainer whose m_7928_ is a
            // CraftingRecipe.
            return result.f_40218_ instanceof ResultContainer output && output.m_7928_() instanceof CraftingRecipe recipe ? recipe : null;
        }

        public void select(CraftingRecipe recipe) {
            if (access != null) { access.select(recipe); return; }
            ChainCraftingResultAccessor.galrora$refreshResult(menu, player.m_9236_(), player, (CraftingContainer) grid.get(0).f_40218_, (ResultContainer) result.f_40218_);
            Recipe<?> actual = ((ResultContainer) result.f_40218_).m_7928_();
            // Recipes are compared by m_6423_. A null or different recipe after the refresh means
            // the grid does not resolve to the requested recipe, so this is reported as ambiguous
            // along with the recipe's m_8043_ stack.
            if (actual == null || !actual.m_6423_().equals(recipe.m_6423_())) throw new ChainCraftingPlanner.Failure("ambiguous", recipe.m_8043_(player.m_9236_().m_9598_()));
        }

        public ItemStack take(CraftingRecipe recipe, Predicate<ItemStack> admission, BooleanSupplier authorized) {
            // Same as the four-argument form with nativeResult false, so the result is always
            // selected before it is taken.
            return take(recipe, admission, authorized, false);
        }

        public ItemStack take(CraftingRecipe recipe, Predicate<ItemStack> admission, BooleanSupplier authorized, boolean nativeResult) {
            if (!valid(player) || !authorized.getAsBoolean()) throw new ChainCraftingPlanner.Failure("cancelled", ItemStack.f_41583_);
            if (!menu.m_142621_().m_41619_()) throw new ChainCraftingPlanner.Failure("cursor", ItemStack.f_41583_);
            // mods is only looked up when there is no access and a native result is wanted; when
            // it is null, the ready test below is false. Example: the result slot is not empty,
            // nativeRecipe() is the same object as recipe and fastbench is not loaded, so select
            // is skipped.
            var mods = access == null && nativeResult ? ModList.get() : null;
            // A result already shown for this recipe is taken as is, without refreshing it first.
            boolean ready = nativeResult && !result.m_7993_().m_41619_() && (access != null
                    ? access.resultReady(recipe)
                    : nativeRecipe() == recipe && mods != null && !mods.isLoaded("fastbench"));
            try { if (!ready) select(recipe); }
            catch (ChainCraftingPlanner.Failure failure) {
                // For a native result, an ambiguous or changed selection is reported as
                // native_inputs, carrying the current result stack.
                if (nativeResult && (failure.reason.equals("ambiguous") || failure.reason.equals("changed"))) {
                    throw new ChainCraftingPlanner.Failure("native_inputs", result.m_7993_());
                }
                throw failure;
            }
            // The stack is copied before taking, so each later failure reports the stack that was
            // shown.
            ItemStack shown = result.m_7993_().m_41777_();
            // Checked again because select ran in between.
            if (!valid(player) || !authorized.getAsBoolean()) throw new ChainCraftingPlanner.Failure("cancelled", shown);
            if (shown.m_41619_()) throw new ChainCraftingPlanner.Failure(nativeResult ? "native_inputs" : "changed", shown);
            if (!result.m_8010_(player)) throw new ChainCraftingPlanner.Failure("changed", shown);
            if (!admission.test(shown)) throw new ChainCraftingPlanner.Failure(nativeResult ? "native_inputs" : "changed", shown);
            // Runs on the grid stacks while they still hold the inputs, before anything is taken
            // from the result slot.
            ChainCraftingProtection.check(player, recipe, grid.stream().map(Slot::m_7993_).toList());
            menu.m_142503_(result.m_150647_(shown.m_41613_(), shown.m_41741_(), player));
            // Returns a copy of menu.m_142621_ after the taken stack has been passed to
            // menu.m_142503_.
            return menu.m_142621_().m_41777_();
        }

        public static boolean supported(Player player) {
            return player.f_36096_ instanceof CraftingMenu || ADAPTERS.stream().anyMatch(adapter -> adapter.supports(player));
        }

        public static ChainCraftingContext create(ServerPlayer player) {
            for (WorkbenchAdapter adapter : ADAPTERS) if (adapter.supports(player)) return adapter.create(player);
            return player.f_36096_ instanceof CraftingMenu menu ? new ChainCraftingContext(player, menu) : null;
        }
    }
