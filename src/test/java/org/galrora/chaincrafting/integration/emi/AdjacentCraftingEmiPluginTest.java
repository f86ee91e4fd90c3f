/*
 * Checks that EMI's fill for a crafting recipe without a game recipe id still takes its inputs
 * from storage next to the table. The two planks given to Main.world end up in the crafting grid,
 * which leaves the chest's first slot empty.
 */
package org.galrora.chaincrafting.integration.emi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import dev.emi.emi.api.recipe.EmiRecipe;
import host.Emi;
import host.Host;
import host.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdjacentCraftingEmiPluginTest {

    @TempDir
    Path dir;

    @Test
    void fillTakesInputsFromStorageThroughThePluginHandler() {
        // The stack passed to Main.world is the storage content that the later assertion reads
        // from Main.CHEST.
        Host host = Main.world(dir, true, new ItemStack(Main.PLANKS, 2));
        host.use(Main.TABLE);
        // An EMI-made crafting recipe (no game recipe id), so the chain handler leaves it to the plugin's handler.
        EmiRecipe stick = Emi.recipe(new ResourceLocation("minecraft", "stick"));
        EmiRecipe shown = new Emi.Crafting(new ResourceLocation("emi", "/crafting/stick"), stick.getInputs(), stick.getOutputs());

        assertTrue(Emi.fill(shown, false));
        // Two ticks let the fill reach the server and the changed menu come back to the client.
        host.tick(2);

        assertTrue(((Container) host.level.m_7702_(Main.CHEST)).m_8020_(0).m_41619_());
        AbstractContainerMenu client = host.clientPlayer.f_36096_;
        // A stick pattern two tall places one plank in grid slot 1 and one in slot 4, directly
        // below it. Slot 0 is the result, which holds a stick.
        assertEquals(1, client.m_38853_(1).m_7993_().m_41613_());
        assertSame(Main.PLANKS, client.m_38853_(4).m_7993_().m_41720_());
        assertSame(Main.STICK, client.m_38853_(0).m_7993_().m_41720_());
    }
}
