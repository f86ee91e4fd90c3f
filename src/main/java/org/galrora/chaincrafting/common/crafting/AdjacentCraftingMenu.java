/*
 * Extends the vanilla crafting table menu with slots from the item handlers of blocks next to the
 * table, shown 36 to a page in a six by six grid. On the server, open runs discover to build one
 * Side per usable neighbour, writes the total slot count to the client and builds the menu with
 * one AdjacentSlot per kept handler slot. The client reads that count in client and builds plain
 * display slots, so both sides must register the page, the count halves and sourceCount in the
 * same order. The page and every stored count are synchronized through DataSlots. The vanillaView
 * flag is raised around vanilla operations so server slots report their synchronized count instead
 * of the handler's stored count.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.EmptyHandler;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.galrora.chaincrafting.integration.storagedrawers.DrawerCraftingSources;
import org.galrora.chaincrafting.mixin.minecraft.AdjacentSlotPositionAccessor;

public final class AdjacentCraftingMenu extends CraftingMenu {

    /**
     * Source slots per page, laid out as 6 columns by 6 rows.
     */
    public static final int PAGE_SIZE = 36;
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "gtlcorelogistics");
    public static final RegistryObject<MenuType<CraftingMenu>> TYPE = MENUS
        .register("adjacent_crafting", () -> IForgeMenuType.create(AdjacentCraftingMenu::client));

    /**
     * Server-side neighbours in discovery order; the client-side menu keeps this empty.
     */
    private final List<Side> sides;
    private final DataSlot page = DataSlot.m_39401_();
    private final DataSlot sourceCount = DataSlot.m_39401_();
    /**
     * Client copy of each source slot's count, rebuilt from two 16-bit data slots per source.
     */
    private final int[] storedCounts;
    /**
     * True while vanilla code runs, so storedCount and the slots report synchronized counts.
     */
    private boolean vanillaView;

    /**
     * Server constructor: after the 46 vanilla slots, source slots get offsets 0, 1, 2 and so on
     * across all sides, so the slot at menu index 46 + n has offset n.
     */
    private AdjacentCraftingMenu(int id, Inventory inventory, ContainerLevelAccess access, List<Side> sides) {
        super(id, inventory, access);
        this.sides = List.copyOf(sides);

        shiftWorkbench();

        int offset = 0;
        for (Side side : sides) {
            for (int i = 0; i < side.indices().size(); i++) {
                int index = side.indices().get(i);
                Object key = side.keys().get(i);
                m_38897_(new AdjacentSlot(inventory.f_35978_, side, index, key, offset++));
            }
        }

        // Sized by the number of source slots just added, which matches the count that open sends,
        // so the client array has the same length.
        storedCounts = new int[offset];
        m_38895_(page);
        addCountData();

        // Set before registration so the first sync carries the number of sides.
        sourceCount.m_6422_(sides.size());
        m_38895_(sourceCount);
    }

    /**
     * Client constructor, with count taken from the open packet. Each slot uses the same grid
     * formula as AdjacentSlot, for example offset 7 gives x 8 + 1 * 18 = 26 and y 18 + 1 * 18 =
     * 36, and is active only on its own page.
     */
    private AdjacentCraftingMenu(int id, Inventory inventory, int count) {
        super(id, inventory);
        this.sides = List.of();

        shiftWorkbench();

        SimpleContainer display = new SimpleContainer(count);

        for (int i = 0; i < count; i++) {
            int offset = i;
            m_38897_(new Slot(display, i, 8 + i % PAGE_SIZE % 6 * 18, 18 + i % PAGE_SIZE / 6 * 18) {

                @Override
                public boolean m_6659_() {
                    return offset / PAGE_SIZE == page.m_6501_();
                }
            });
        }

        storedCounts = new int[count];

        // Same registration order as the server constructor: page, then two count slots per
        // source, then sourceCount, so data slot ids line up.
        m_38895_(page);
        addCountData();
        m_38895_(sourceCount);
    }

    /**
     * The upper bound matches discover, which starts its budget at 36 and never lets it pass 4096,
     * so at most 4060 source slots can be sent.
     */
    private static CraftingMenu client(int id, Inventory inventory, FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 1 || count > 4060) throw new IllegalArgumentException("Invalid adjacent slot count");
        return new AdjacentCraftingMenu(id, inventory, count);
    }

    /**
     * Moves every vanilla slot 126 pixels right so they clear the source grid, which starts at x
     * 8.
     */
    private void shiftWorkbench() {
        for (Slot slot : f_38839_) ((AdjacentSlotPositionAccessor) slot).galrora$setX(slot.f_40220_ + 126);
    }

    /**
     * Returns false without opening anything when no neighbour gives a usable handler.
     */
    public static boolean open(ServerPlayer player, BlockPos table) {
        List<Side> sides = discover(player, table);
        if (sides.isEmpty()) return false;

        // Total slots kept over all sides, which equals the offset count the server constructor
        // will reach.
        int count = sides.stream().mapToInt(side -> side.indices().size()).sum();
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
            (id, inventory, viewer) -> new AdjacentCraftingMenu(id, inventory, ContainerLevelAccess.m_39289_(player.m_9236_(), table), sides),
            Component.m_237115_("container.crafting")), buffer -> buffer.m_130130_(count));
        return true;
    }

    /**
     * Checks the six neighbours of the table. A double chest's other half is marked as seen so a
     * second face of the same chest is skipped. count starts at 36 and grows by each kept side's
     * slot count, so a handler is only accepted while its full slot count fits under 4096.
     */
    private static List<Side> discover(Player player, BlockPos table) {
        List<Side> result = new ArrayList<>();
        Set<BlockPos> seenPositions = new HashSet<>();
        Set<Object> seenHandlers = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> seenDrawers = Collections.newSetFromMap(new IdentityHashMap<>());
        int count = 36;

        for (Direction direction : Direction.values()) {
            BlockPos pos = table.m_121945_(direction);
            if (!player.m_9236_().m_46805_(pos) || seenPositions.contains(pos)) continue;

            BlockEntity tile = player.m_9236_().m_7702_(pos);
            BlockState state = player.m_9236_().m_8055_(pos);
            if (tile == null || !live(tile, state, player)) continue;

            BlockEntity partner = null;
            BlockState partnerState = null;
            if (state.m_60734_() instanceof ChestBlock chest) {
                // Chests for which this static ChestBlock lookup returns null are skipped.
                if (ChestBlock.m_51511_(chest, state, player.m_9236_(), pos, false) == null) continue;

                if (state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                    // For a double chest, the other half must also be loaded and live, or the
                    // whole side is skipped.
                    BlockPos partnerPos = pos.m_121945_(ChestBlock.m_51584_(state));
                    if (!player.m_9236_().m_46805_(partnerPos)) continue;

                    partner = player.m_9236_().m_7702_(partnerPos);
                    partnerState = player.m_9236_().m_8055_(partnerPos);
                    if (partner == null || !live(partner, partnerState, player)) continue;
                }
            }

            // Asks first for the handler on the face pointing back at the table. If there is none,
            // it falls back to the unsided handler and records a null face, so Side.handler later
            // repeats the same query.
            Direction face = direction.m_122424_();
            IItemHandler raw = tile.getCapability(ForgeCapabilities.ITEM_HANDLER, face).orElse(null);
            if (raw == null) {
                face = null;
                raw = tile.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            }

            // Handlers are compared by identity, so one handler instance reached through two faces
            // is only listed once.
            if (raw == null || raw.getSlots() < 1 || raw.getSlots() > 4096 - count || !seenHandlers.add(raw)) continue;

            DrawerCraftingSources drawers = DrawerCraftingSources.find(player.m_9236_(), pos);
            List<Integer> indices = new ArrayList<>();
            List<Object> keys = new ArrayList<>();
            boolean drawerHandler = raw.getClass().getName().startsWith("com.jaquadro.minecraft.storagedrawers.");

            // Slot 0 is left out when drawer sources were found or the handler class is from the
            // storagedrawers package. With drawers, each slot is keyed by drawers.key, and slots
            // with a null key or a key already used by any earlier side are dropped.
            for (int i = drawers == null && !drawerHandler ? 0 : 1; i < raw.getSlots(); i++) {
                Object key = drawers == null ? i : drawers.key(i);
                if (drawers != null && (key == null || !seenDrawers.add(key))) continue;
                indices.add(i);
                keys.add(key);
            }

            if (indices.isEmpty()) continue;

            // The handler's full slot count is stored as size, so a later change in that count
            // makes the side invalid.
            result.add(new Side(tile, state, partner, partnerState, face, raw.getSlots(), List.copyOf(indices), List.copyOf(keys), drawers));
            seenPositions.add(pos);
            if (partner != null) seenPositions.add(partner.m_58899_());
            count += indices.size();
        }

        return result;
    }

    /**
     * A block entity counts as live only if it is not removed, is in the player's level, is loaded
     * and is still the entity at its position. The block must also be the same block as recorded,
     * and for chests the two compared chest properties must be unchanged. Container and
     * BaseContainerBlockEntity tiles must also pass their own player checks.
     */
    private static boolean live(BlockEntity tile, BlockState state, Player player) {
        if (tile.m_58901_() || tile.m_58904_() != player.m_9236_() ||
            !player.m_9236_().m_46805_(tile.m_58899_()) || player.m_9236_().m_7702_(tile.m_58899_()) != tile) return false;

        BlockState current = player.m_9236_().m_8055_(tile.m_58899_());
        boolean sameShape = current.m_60734_() == state.m_60734_();
        if (sameShape && state.m_60734_() instanceof ChestBlock) {
            sameShape = current.m_61143_(ChestBlock.f_51479_) == state.m_61143_(ChestBlock.f_51479_) &&
                current.m_61143_(ChestBlock.f_51478_) == state.m_61143_(ChestBlock.f_51478_);
        }

        return sameShape && (!(tile instanceof Container container) || container.m_6542_(player)) &&
            (!(tile instanceof BaseContainerBlockEntity container) || container.m_7525_(player));
    }

    @Override
    public MenuType<?> m_6772_() {
        return TYPE.get();
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes as soon as any one side stops passing Side.valid.
        return super.m_6875_(player) && sides.stream().allMatch(side -> side.valid(player));
    }

    public List<Slot> sources() {
        // Every slot from index 10 onward, which covers the 36 player inventory slots and then the
        // adjacent source slots.
        return f_38839_.subList(10, f_38839_.size());
    }

    public int sourceCount() {
        return sourceCount.m_6501_();
    }

    public int page() {
        return page.m_6501_();
    }

    public int pages() {
        // Source slot count divided by 36, rounded up, with a minimum of one page: 80 sources fill
        // 126 slots, and (80 + 35) / 36 = 3 pages.
        return Math.max(1, (f_38839_.size() - 46 + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        if (!m_6875_(player) || !m_142621_().m_41619_() || button < 0 || button > 1) return false;

        int next = page.m_6501_() + (button == 0 ? -1 : 1);
        if (next < 0 || next >= pages()) return false;

        m_38951_();
        page.m_6422_(next);
        m_38946_();
        return true;
    }

    @Override
    public void m_150399_(int index, int button, ClickType type, Player player) {
        // Clicks on source slots that are out of range or not on the current page are ignored. A
        // SWAP onto a source that cannot be replaced is also refused.
        if (!m_6875_(player) || index >= 46 && (!m_207775_(index) || !m_38853_(index).m_6659_())) return;
        if (index >= 46 && type == ClickType.SWAP && m_38853_(index) instanceof ItemHandlerCraftingSlot source && !source.canReplace()) return;

        // Vanilla click handling reads slot contents, so it runs with synchronized counts. The
        // finally block resets the flag even if the click throws.
        vanillaView = true;
        try {
            super.m_150399_(index, button, type, player);
        } finally {
            vanillaView = false;
        }
    }

    @Override
    public boolean m_5622_(Slot slot) {
        // Slots on hidden pages are excluded from drag distribution.
        return slot.m_6659_() && super.m_5622_(slot);
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        // Slots on hidden pages are excluded from collecting items of the same kind.
        return slot.m_6659_() && super.m_5882_(stack, slot);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || !m_207775_(index)) return ItemStack.f_41583_;
        if (index < 46) return super.m_7648_(player, index);

        Slot slot = m_38853_(index);
        if (!m_142621_().m_41619_() || !slot.m_6659_() || !slot.m_8010_(player) || !slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack before = slot.m_7993_().m_41777_();
        int room = 0;

        // Free room is summed over inventory slots that accept the stack and are empty or hold the
        // same item and tags. For example, 64 cobblestone against one slot holding 40 cobblestone,
        // with every other slot full of other items, gives room 24, so 24 are taken.
        for (Slot destination : f_38839_.subList(10, 46)) {
            if (!destination.m_5857_(before) || !destination.m_7993_().m_41619_() &&
                !ItemStack.m_150942_(destination.m_7993_(), before)) continue;
            room += Math.max(0, Math.min(before.m_41741_(), destination.m_5866_(before)) - destination.m_7993_().m_41613_());
        }

        if (room == 0) return ItemStack.f_41583_;

        ItemStack taken = slot.m_150647_(Math.min(room, before.m_41613_()), before.m_41613_(), player);
        if (taken.m_41619_()) return ItemStack.f_41583_;

        ItemStack rest = new ChainCraftingInventory(player, f_38839_.subList(10, 46)).deposit(taken);
        // Items the inventory did not take are passed to m_142503_.
        if (!rest.m_41619_()) m_142503_(rest);
        // Returns the full copy from before the move. Vanilla shift-click keeps calling while the
        // slot still holds the same item, and stops once room reaches 0 and an empty stack comes
        // back.
        return before;
    }

    /**
     * Each count is split over two data slots, the low and the high 16 bits, because a data slot
     * value is only 16 bits on the network. For example, 70000 is sent as 4464 and 1, and rebuilt
     * as 1 << 16 | 4464.
     */
    private void addCountData() {
        for (int i = 0; i < storedCounts.length; i++) {
            for (int part = 0; part < 2; part++) {
                int index = i;
                int shift = part * 16;

                m_38895_(new DataSlot() {

                    @Override
                    public int m_6501_() {
                        return storedCount(index + 46) >>> shift & 0xFFFF;
                    }

                    @Override
                    public void m_6422_(int value) {
                        // Replaces only this half and keeps the other half of the stored value.
                        storedCounts[index] = storedCounts[index] & ~(0xFFFF << shift) | (value & 0xFFFF) << shift;
                    }
                });
            }
        }
    }

    /**
     * Server source slots report the synchronized count during vanilla operations and the
     * handler's stored count otherwise. Client display slots read storedCounts, so for those
     * slotIndex must be 46 or more.
     */
    public int storedCount(int slotIndex) {
        Slot slot = m_38853_(slotIndex);
        return slot instanceof ItemHandlerCraftingSlot source ?
            vanillaView ? source.synchronizedCount() : source.stored().m_41613_() :
            storedCounts[slotIndex - 46];
    }

    @Override
    public NonNullList<ItemStack> m_38927_() {
        // Restores the previous flag instead of clearing it, so a call nested inside a click or
        // another wrapped method leaves the outer vanillaView in place. The next three overrides
        // follow the same pattern.
        boolean previous = vanillaView;
        vanillaView = true;
        try {
            return super.m_38927_();
        } finally {
            vanillaView = previous;
        }
    }

    @Override
    public void m_38946_() {
        boolean previous = vanillaView;
        vanillaView = true;
        try {
            super.m_38946_();
        } finally {
            vanillaView = previous;
        }
    }

    @Override
    public void m_182423_() {
        boolean previous = vanillaView;
        vanillaView = true;
        try {
            super.m_182423_();
        } finally {
            vanillaView = previous;
        }
    }

    @Override
    public void m_150429_() {
        boolean previous = vanillaView;
        vanillaView = true;
        try {
            super.m_150429_();
        } finally {
            vanillaView = previous;
        }
    }

    /**
     * Server source slot. The handler is fetched through Side.handler each time, and with drawers
     * the slot index is looked up again from the key, so it follows any change in the drawer
     * layout. Inserts are limited to stacks the drawer accepts for that key.
     */
    private final class AdjacentSlot extends ItemHandlerCraftingSlot {

        private final int offset;

        AdjacentSlot(Player player, Side side, int index, Object key, int offset) {
            super(player, side::handler, () -> side.drawers() == null ? index : side.drawers().index(key),
                stack -> side.drawers() == null || side.drawers().accepts(key, stack), () -> vanillaView,
                8 + offset % PAGE_SIZE % 6 * 18, 18 + offset % PAGE_SIZE / 6 * 18);
            this.offset = offset;
        }

        @Override
        public boolean m_6659_() {
            // Visible only on the page that holds its offset, for example offset 40 appears on
            // page 1.
            return offset / PAGE_SIZE == page.m_6501_();
        }
    }

    /**
     * Describes one neighbour: its block entity and state, the other half of a double chest if
     * there is one, the queried face, the handler's slot count at discovery, and the kept slot
     * indices with their keys.
     */
    private record Side(BlockEntity tile, BlockState state, BlockEntity partner, BlockState partnerState,
        Direction face, int size, List<Integer> indices, List<Object> keys, DrawerCraftingSources drawers) {

        IItemHandler handler() {
            // If the handler's slot count has changed since discovery, the empty handler is used,
            // so stale indices never reach a resized handler.
            IItemHandler handler = tile.getCapability(ForgeCapabilities.ITEM_HANDLER, face).orElse(EmptyHandler.INSTANCE);
            return handler.getSlots() == size ? handler : EmptyHandler.INSTANCE;
        }

        boolean valid(Player player) {
            // Invalid if either chest half is no longer live, the handler was resized, the drawer
            // sources are invalid or any key no longer maps to an index above 0, or the chest
            // lookup now returns null.
            if (!live(tile, state, player) || partner != null && !live(partner, partnerState, player) ||
                handler().getSlots() != size || drawers != null && (!drawers.valid() ||
                !keys.stream().allMatch(key -> drawers.index(key) > 0)) ||
                state.m_60734_() instanceof ChestBlock chest && ChestBlock.m_51511_(chest, state, player.m_9236_(),
                    tile.m_58899_(), false) == null) return false;
            return true;
        }
    }
}
