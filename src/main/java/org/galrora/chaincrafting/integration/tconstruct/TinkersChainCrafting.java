/*
 * Lets chain crafting run inside a Tinkers' Construct crafting station. create checks the open
 * station menu and splits its slots into the 3x3 grid, the result slot and the source slots. The
 * sources are the 36 player inventory slots followed by each attached side inventory's slots,
 * skipping storage slots already reached. create also snapshots the menu's sub-containers, its
 * slot list and each side's item handler into Access. Access.valid rechecks all of them before
 * use, and select pushes a recipe to the station and to every viewer of it. sources only counts
 * non-empty side inventories and their slots, without building a context.
 */
package org.galrora.chaincrafting.integration.tconstruct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;
import org.galrora.chaincrafting.common.crafting.ChainCraftingInventory;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;

import slimeknights.mantle.inventory.WrapperSlot;
import slimeknights.tconstruct.tables.block.entity.inventory.CraftingContainerWrapper;
import slimeknights.tconstruct.tables.block.entity.table.CraftingStationBlockEntity;
import slimeknights.tconstruct.tables.menu.CraftingStationContainerMenu;
import slimeknights.tconstruct.tables.menu.module.SideInventoryContainer;
import slimeknights.tconstruct.tables.menu.slot.PlayerSensitiveLazyResultSlot;

public final class TinkersChainCrafting {

    private TinkersChainCrafting() {}

    /**
     * slots is the side's slot count when create ran; handler is the single item handler behind
     * all of that side's slots, or null when it had none.
     */
    private record Side(BlockEntity tile, IItemHandler handler, int slots) {
        boolean available(Direction facing) {
            // A missing handler is only acceptable if the side had no slots.
            if (handler == null) return slots == 0;
            if (handler.getSlots() != slots) return false;
            // The tile must still expose the same handler instance, either unsided or on the face
            // toward the station; a resized or swapped handler fails the check.
            return tile.getCapability(ForgeCapabilities.ITEM_HANDLER).filter(current -> current == handler).isPresent() ||
                    facing != null && tile.getCapability(ForgeCapabilities.ITEM_HANDLER, facing)
                            .filter(current -> current == handler).isPresent();
        }
    }

    public static boolean supported(Player player) {
        return player.f_36096_ instanceof CraftingStationContainerMenu menu && menu.getTile() != null;
    }

    public static ChainCraftingContext.Sources sources(Player player) {
        int containers = 0;
        int slots = 0;
        if (player.f_36096_ instanceof CraftingStationContainerMenu menu) {
            for (var sub : menu.subContainers) {
                if (sub instanceof SideInventoryContainer<?> side && side.getSlotCount() > 0) {
                    containers++;
                    slots += side.getSlotCount();
                }
            }
        }
        return new ChainCraftingContext.Sources(containers, slots);
    }

    public static ChainCraftingContext create(ServerPlayer player) {
        if (!(player.f_36096_ instanceof CraftingStationContainerMenu menu)) return null;
        var tile = (CraftingStationBlockEntity) menu.getTile();
        // At least 46 slots are needed: 9 grid slots, 1 result slot and 36 player inventory slots.
        if (tile == null || menu.f_38839_.size() < 46) return null;
        List<Slot> grid = new ArrayList<>();
        List<Slot> sources = new ArrayList<>();
        Slot result = null;
        for (var slot : menu.f_38839_) {
            // Grid slots are the station's own slots 0 to 8, sorted by index below so the list
            // follows grid order whatever order the menu added them in.
            if (slot.f_40218_ == tile && slot.getSlotIndex() >= 0 && slot.getSlotIndex() < 9) grid.add(slot);
            else if (slot instanceof PlayerSensitiveLazyResultSlot) result = slot;
            else if (slot.f_40218_ == player.m_150109_() && slot.getSlotIndex() >= 0 && slot.getSlotIndex() < 36) {
                sources.add(slot);
            }
        }
        grid.sort(Comparator.comparingInt(Slot::getSlotIndex));
        if (grid.size() != 9 || result == null || sources.size() != 36) return null;
        // Maps backing storage, by identity, to sets of slot indices, so a storage slot already
        // present as a player slot or from an earlier side is not added twice.
        var seen = new IdentityHashMap<Object, Set<Integer>>();
        for (var slot : sources) seen.computeIfAbsent(slot.f_40218_, ignored -> new HashSet<>()).add(slot.getSlotIndex());
        List<Side> sides = new ArrayList<>();
        for (var sub : menu.subContainers) {
            if (sub instanceof SideInventoryContainer<?> side) {
                var neighbor = side.getTile();
                if (neighbor == null) return null;
                IItemHandler handler = null;
                for (var slot : menu.f_38839_) {
                    // Only slots that belong to this side sub-container are considered.
                    if (menu.getSlotContainer(slot.f_40219_) != sub) continue;
                    var parent = slot;
                    while (parent instanceof WrapperSlot wrapper) parent = wrapper.parent;
                    if (!(parent instanceof SlotItemHandler itemSlot)) return null;
                    var backing = itemSlot.getItemHandler();
                    // A side whose slots come from two different handlers could not be revalidated
                    // later by Side.available, so it is rejected.
                    if (handler != null && handler != backing) return null;
                    handler = backing;
                    if (seen.computeIfAbsent(backing, ignored -> new HashSet<>()).add(parent.getSlotIndex())) sources.add(slot);
                }
                sides.add(new Side(neighbor, handler, side.getSlotCount()));
            }
        }
        // No context is built if there are more than MAX_SLOTS sources.
        if (sources.size() > ChainCraftingInventory.MAX_SLOTS) return null;
        return new ChainCraftingContext(player, menu, grid, result, sources,
                new Access(player, menu, tile, List.copyOf(sides)));
    }

    private static final class Access implements ChainCraftingContext.NativeAccess {
        private final ServerPlayer player;
        private final CraftingStationContainerMenu menu;
        private final CraftingStationBlockEntity tile;
        private final List<Side> sides;
        /**
         * These snapshots of sub-containers and slots are compared by equals against the live menu
         * in valid, which catches a rebuilt menu layout.
         */
        private final List<AbstractContainerMenu> modules;
        private final List<Slot> slots;

        Access(ServerPlayer player, CraftingStationContainerMenu menu, CraftingStationBlockEntity tile, List<Side> sides) {
            this.player = player;
            this.menu = menu;
            this.tile = tile;
            this.sides = sides;
            this.modules = List.copyOf(menu.subContainers);
            this.slots = List.copyOf(menu.f_38839_);
        }

        @Override
        public boolean valid(Player player) {
            // This is the squared distance from the block's centre, so the player must be within 8
            // blocks.
            if (!live(tile, player) || player.m_20275_(tile.m_58899_().m_123341_() + 0.5,
                    tile.m_58899_().m_123342_() + 0.5, tile.m_58899_().m_123343_() + 0.5) > 64.0 ||
                    !modules.equals(menu.subContainers) || !slots.equals(menu.f_38839_)) return false;
            for (var side : sides) {
                if (!live(side.tile(), player)) return false;
                // Horizontal offset from the side block to the station; a neighbour one block west
                // of the station gives (1, 0, 0). When the offset is not a single unit step the
                // result may be null, and then only the unsided handler is checked.
                var facing = Direction.m_122378_(tile.m_58899_().m_123341_() - side.tile().m_58899_().m_123341_(), 0,
                        tile.m_58899_().m_123343_() - side.tile().m_58899_().m_123343_());
                if (!side.available(facing)) return false;
            }
            return true;
        }

        @Override
        public void select(CraftingRecipe recipe) {
            // Before changing anything, this rechecks validity and that the recipe still matches
            // the station's 3x3 contents, and fails with "changed" otherwise.
            if (!valid(player) || !recipe.m_5818_(new CraftingContainerWrapper(tile, 3, 3), player.m_9236_())) {
                throw new ChainCraftingPlanner.Failure("changed", ItemStack.f_41583_);
            }
            tile.updateRecipe(recipe);
            // The new recipe is synced to every player in the level who has this same station
            // open, not only the crafting player.
            for (var viewer : player.m_284548_().m_6907_()) {
                if (viewer.f_36096_ instanceof CraftingStationContainerMenu station && station.getTile() == tile) {
                    tile.syncRecipe(viewer);
                }
            }
        }

        private static boolean live(BlockEntity tile, Player player) {
            // A tile is live while it is not removed, sits in the player's level and a loaded
            // chunk, and is still the block entity at its position. If it is a Container, the
            // player must also still be able to use it.
            return !tile.m_58901_() && tile.m_58904_() == player.m_9236_() &&
                    player.m_9236_().m_46805_(tile.m_58899_()) &&
                    player.m_9236_().m_7702_(tile.m_58899_()) == tile &&
                    (!(tile instanceof Container container) || container.m_6542_(player));
        }
    }
}
