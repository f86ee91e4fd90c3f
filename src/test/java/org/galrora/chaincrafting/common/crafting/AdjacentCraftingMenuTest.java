package org.galrora.chaincrafting.common.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.Main;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

import org.galrora.chaincrafting.client.crafting.AdjacentCraftingScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class AdjacentCraftingMenuTest {

    @TempDir
    Path dir;

    @Test
    void tableOpensAdjacentMenuWithStorageAfterPlayerSlotsAndClosesWhenNeighbourGoes() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 3));
        host.use(Main.TABLE);

        AdjacentCraftingMenu menu = assertInstanceOf(AdjacentCraftingMenu.class, host.player.f_36096_);
        assertEquals(46 + 27, menu.f_38839_.size());
        assertSame(Main.LOG, menu.m_38853_(46).m_7993_().m_41720_());
        assertInstanceOf(AdjacentCraftingScreen.class, host.minecraft.f_91080_);
        assertSame(Main.LOG, host.clientPlayer.f_36096_.m_38853_(46).m_7993_().m_41720_());

        host.level.m_46597_(Main.CHEST, Blocks.f_50016_.m_49966_());
        host.tick(2);
        assertSame(host.player.f_36095_, host.player.f_36096_);
        assertNull(host.minecraft.f_91080_);
    }

    @Test
    void tableWithoutStorageOpensVanillaMenu() {
        Host host = Main.world(dir, false);
        host.use(Main.TABLE);

        assertSame(CraftingMenu.class, host.player.f_36096_.getClass());
        assertSame(CraftingScreen.class, host.minecraft.f_91080_.getClass());
    }

    @Test
    void halfOfADoubleChestLeftAloneIsAChestOfItsOwn() {
        Host host = Main.world(dir, false);
        BlockPos other = Main.CHEST.m_121945_(Direction.EAST);
        host.level.m_46597_(Main.CHEST, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.LEFT));
        host.level.m_46597_(other, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.RIGHT));
        host.use(Main.TABLE);
        assertEquals(46 + 54, host.player.f_36096_.f_38839_.size());
        host.player.f_36096_.m_38853_(1).m_5852_(new ItemStack(Main.STICK));

        host.level.m_46597_(other, Blocks.f_50016_.m_49966_());
        host.tick(2);
        assertSame(host.player.f_36095_, host.player.f_36096_);
        assertNull(host.minecraft.f_91080_);
        assertTrue(host.player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == Main.STICK));

        host.use(Main.TABLE);
        assertEquals(46 + 27, host.player.f_36096_.f_38839_.size());
    }

    @Test
    void lockedChestIsStorageOnlyWhileThePlayerHoldsItsKey() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG));
        CompoundTag lock = new CompoundTag();
        lock.m_128359_("Lock", "Key");
        ((BaseContainerBlockEntity) host.level.m_7702_(Main.CHEST)).m_142466_(lock);
        host.use(Main.TABLE);
        assertSame(CraftingMenu.class, host.player.f_36096_.getClass());

        host.key(GLFW.GLFW_KEY_ESCAPE);
        ItemStack key = new ItemStack(Main.STICK);
        key.m_41698_("display").m_128359_("Name", "{\"text\":\"Key\"}");
        host.player.m_150109_().m_6836_(host.player.m_150109_().f_35977_, key);
        host.use(Main.TABLE);
        assertInstanceOf(AdjacentCraftingMenu.class, host.player.f_36096_);
    }

    @Test
    void shiftClickMovesStorageStackIntoInventory() {
        Host host = Main.world(dir, true, new ItemStack(Main.PLANKS, 20));
        host.use(Main.TABLE);
        Slot storage = host.clientPlayer.f_36096_.m_38853_(46);

        host.click(host.screenLeft() + storage.f_40220_ + 8, host.screenTop() + storage.f_40221_ + 8, 0, true);
        host.tick(2);

        assertTrue(((Container) host.level.m_7702_(Main.CHEST)).m_8020_(0).m_41619_());
        assertEquals(20, host.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == Main.PLANKS).mapToInt(ItemStack::m_41613_).sum());
        assertTrue(host.clientPlayer.f_36096_.m_38853_(46).m_7993_().m_41619_());
    }

    /** West of the table, 10 slots whose handler gives out one item at a time; the chest east: two pages, its slot 26 on the second. */
    @Test
    void numberKeyDoubleClickAndDragClickAsTheMenuAllows() {
        Host host = Main.world(dir, true, new ItemStack(Main.STICK, 5));
        Container chest = (Container) host.level.m_7702_(Main.CHEST);
        chest.m_6836_(26, new ItemStack(Main.STICK, 7));
        Inventory inventory = host.player.m_150109_();
        inventory.m_6836_(9, new ItemStack(Main.STICK, 10));
        BlockPos west = Main.TABLE.m_121945_(Direction.WEST);
        Block block = new Block();
        host.level.m_46597_(west, block.m_49966_());
        SimpleContainer slots = new SimpleContainer(10);
        slots.m_6836_(0, new ItemStack(Main.PLANKS, 20));
        IItemHandler oneAtATime = new InvWrapper(slots) {
            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return super.extractItem(slot, Math.min(amount, 1), simulate);
            }
        };
        host.level.m_151523_(new BlockEntity(BlockEntityType.f_58918_, west, block.m_49966_()) {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> oneAtATime).cast() : super.getCapability(cap, side);
            }
        });
        host.use(Main.TABLE);

        double[] limited = at(host, 46), chest0 = at(host, 56), chest1 = at(host, 57), chest2 = at(host, 58), hotbar0 = at(host, 37);
        host.render((int) limited[0], (int) limited[1]);
        host.key(GLFW.GLFW_KEY_1);
        host.tick();
        assertTrue(inventory.m_8020_(0).m_41619_());
        host.render((int) chest0[0], (int) chest0[1]);
        host.key(GLFW.GLFW_KEY_1);
        host.tick();
        assertEquals(5, inventory.m_8020_(0).m_41613_());

        host.click(hotbar0[0], hotbar0[1], 0, false);
        host.tick();
        host.click(hotbar0[0], hotbar0[1], 0, false);
        host.tick();
        assertEquals(15, host.player.f_36096_.m_142621_().m_41613_());

        host.drag(0, chest1[0], chest1[1], limited[0], limited[1], chest2[0], chest2[1]);
        host.tick();
        assertEquals(List.of(7, 7, 7, 20), List.of(chest.m_8020_(1).m_41613_(), chest.m_8020_(2).m_41613_(), chest.m_8020_(26).m_41613_(), slots.m_8020_(0).m_41613_()));
    }

    private static double[] at(Host host, int index) {
        Slot slot = host.clientPlayer.f_36096_.m_38853_(index);
        return new double[] {host.screenLeft() + slot.f_40220_ + 8, host.screenTop() + slot.f_40221_ + 8};
    }

    @Test
    void nextPageShowsSecondPageSlots() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 1));
        BlockPos other = new BlockPos(-1, 64, 2);
        host.level.m_46597_(other, Blocks.f_50087_.m_49966_());
        ((Container) host.level.m_7702_(Main.CHEST)).m_6836_(26, new ItemStack(Main.STICK, 7));
        host.use(Main.TABLE);
        CraftingMenu client = (CraftingMenu) host.clientPlayer.f_36096_;
        assertEquals(46 + 54, client.f_38839_.size());
        assertTrue(host.render(0, 0).drawn.stream().anyMatch(d -> d.detail().endsWith("1/2")));

        host.click(host.screenLeft() + 100, host.screenTop() + 150, 0, false);
        host.tick(2);

        assertTrue(host.render(0, 0).drawn.stream().anyMatch(d -> d.detail().endsWith("2/2")));
        assertTrue(client.m_38853_(46 + 36).m_6659_());
        assertTrue(!client.m_38853_(46).m_6659_());
        Slot last = client.f_38839_.get(client.f_38839_.size() - 1);
        assertSame(Main.STICK, last.m_7993_().m_41720_());
    }
}
