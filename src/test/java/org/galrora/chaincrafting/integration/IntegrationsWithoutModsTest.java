package org.galrora.chaincrafting.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.Host;
import host.Main;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with none of the stand-in mods (surefire's without-mods execution): no adapter is registered. */
class IntegrationsWithoutModsTest {

    @TempDir
    Path dir;

    @Test
    void adjacentTableAndChainCraftWorkWithoutOtherMods() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 1));
        assertTrue(Host.STAND_IN_MODS.stream().noneMatch(ModList.get()::isLoaded));
        host.use(Main.TABLE);

        assertInstanceOf(AdjacentCraftingMenu.class, host.player.f_36096_);
        assertEquals("complete", Requests.craft(host, new ItemStack(Main.STICK), 4).reason());
        assertEquals(4, host.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == Main.STICK).mapToInt(ItemStack::m_41613_).sum());
    }
}
