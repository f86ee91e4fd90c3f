/*
 * Places a one-drawer Storage Drawers block beside the table and checks that the adjacent crafting
 * menu shows it as one storage slot whose tooltip carries the full count of 200, above a stack's
 * size, and that chain crafting draws planks from it.
 */
package org.galrora.chaincrafting.integration.storagedrawers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawerGroup;
import com.jaquadro.minecraft.storagedrawers.block.BlockStandardDrawers;

import host.Host;
import host.Main;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.galrora.chaincrafting.common.crafting.AdjacentCraftingMenu;
import org.galrora.chaincrafting.integration.Requests;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrawerAdjacentStorageTest {

    @TempDir
    Path dir;

    /** A one-drawer block of 200 planks beside the table: one storage slot, its full count in the tooltip, crafted from. */
    @Test
    void drawerBesideTableIsStorageWithCountAboveStackSize() {
        Host host = Main.world(dir, false);
        // The drawer block takes the position Main.CHEST.
        host.level.m_46597_(Main.CHEST, new BlockStandardDrawers(1, 32).m_49966_());
        var drawer = ((IDrawerGroup) host.level.m_7702_(Main.CHEST)).getDrawer(0);
        drawer.setStoredItem(new ItemStack(Main.PLANKS)).setStoredItemCount(200);
        host.use(Main.TABLE);

        AdjacentCraftingMenu client = (AdjacentCraftingMenu) host.clientPlayer.f_36096_;
        // The drawer adds a single slot after a crafting menu's 46, at index 46.
        assertEquals(47, client.f_38839_.size());
        Slot slot = client.m_38853_(46);
        // Hovers the slot's centre, 8 pixels into the 16-pixel slot.
        var drawn = host.render(host.screenLeft() + slot.f_40220_ + 8, host.screenTop() + slot.f_40221_ + 8).drawn;
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("tooltip") && d.detail().contains("200")));

        assertEquals("complete", Requests.craft(host, new ItemStack(Main.STICK), 8).reason());
        // 8 sticks take two crafts of 2 planks each, so 200 - 4 = 196 planks remain.
        assertEquals(196, drawer.getStoredItemCount());
    }
}
