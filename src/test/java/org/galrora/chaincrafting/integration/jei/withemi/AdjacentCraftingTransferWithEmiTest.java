package org.galrora.chaincrafting.integration.jei.withemi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.Host;
import host.Jei;
import host.Main;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import org.galrora.chaincrafting.client.crafting.AdjacentCraftingScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JEI next to EMI (EMI enabled, so the chain stays with EMI): JEI's own "+" fills the adjacent grid. */
class AdjacentCraftingTransferWithEmiTest {
    @TempDir
    Path dir;

    @Test
    void arrowMovedBy126AndPlusFillsGridFromStorage() {
        Host.boot();
        assertTrue(ModList.get().isLoaded("jei") && ModList.get().isLoaded("emi"));
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 3));
        host.use(Main.TABLE);
        host.click(host.screenLeft() + 126 + 100, host.screenTop() + 40, 0, false);
        host.tick(2);
        assertSame(Jei.runtime.recipes, host.minecraft.f_91080_);

        // Shift-click on planks' "+" (x 259, y 79 on JEI's recipe screen): as many full sets as the storage has.
        host.click(259, 79, 0, true);
        host.tick(2);
        assertTrue(host.minecraft.f_91080_ instanceof AdjacentCraftingScreen);
        assertSame(Main.LOG, host.player.f_36096_.m_38853_(1).m_7993_().m_41720_());
        assertEquals(3, host.player.f_36096_.m_38853_(1).m_7993_().m_41613_());
        assertTrue(((Container) host.level.m_7702_(Main.CHEST)).m_7983_());
        assertSame(Main.PLANKS, host.clientPlayer.f_36096_.m_38853_(0).m_7993_().m_41720_());
    }
}
