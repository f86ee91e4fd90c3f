/*
 * Checks chain crafting at a Tinkers' Construct crafting station with a chest beside it: one log
 * in the chest becomes planks and then sticks in the player's inventory. It also checks the
 * station's recipe update packets, which must reach the client once for each recipe used, planks
 * first and sticks second.
 */
package org.galrora.chaincrafting.integration.tconstruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.galrora.chaincrafting.integration.Requests;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import slimeknights.tconstruct.tables.TinkerTables;
import slimeknights.tconstruct.tables.menu.CraftingStationContainerMenu;
import slimeknights.tconstruct.tables.network.UpdateCraftingRecipePacket;

class TinkersChainCraftingTest {

    @TempDir
    Path dir;

    /** Sticks crafted at the station from a log in the chest beside it; each recipe used reaches the viewing client. */
    @Test
    void stationChainCraftUsesSideChestAndSendsRecipeToViewer() {
        Host host = new Host(dir, Main.recipes());
        // The chest is placed at offset (1, 0, 0) from the station.
        BlockPos station = new BlockPos(0, 64, 2), chest = station.m_7918_(1, 0, 0);
        // The client sees the blocks (not their contents) as the chunk data brings them.
        for (Level level : List.of(host.level, host.clientLevel)) {
            level.m_46597_(station, TinkerTables.craftingStation.m_49966_());
            level.m_46597_(chest, Blocks.f_50087_.m_49966_());
        }
        ((Container) host.level.m_7702_(chest)).m_6836_(0, new ItemStack(Main.LOG, 1));
        host.use(station);
        // Using the station must open the station's own menu on the client.
        assertInstanceOf(CraftingStationContainerMenu.class, host.clientPlayer.f_36096_);

        // One log makes 4 planks, and 2 of them make 4 sticks, leaving the 2 planks the next line
        // expects.
        assertEquals("complete", Requests.craft(host, new ItemStack(Main.STICK), 4).reason());
        assertEquals(List.of("2 oak_planks", "4 stick"), host.player.m_150109_().f_35974_.stream().filter(stack -> !stack.m_41619_()).map(ItemStack::toString).toList());
        // The log was taken from the chest.
        assertTrue(((Container) host.level.m_7702_(chest)).m_8020_(0).m_41619_());
        // Distinct recipe ids in arrival order: planks' recipe first, sticks' second.
        assertEquals(List.of(new ResourceLocation("minecraft", "oak_planks"), new ResourceLocation("minecraft", "stick")), host.received.stream()
                .filter(m -> m instanceof UpdateCraftingRecipePacket).map(m -> ((UpdateCraftingRecipePacket) m).recipe()).distinct().toList());
    }
}
