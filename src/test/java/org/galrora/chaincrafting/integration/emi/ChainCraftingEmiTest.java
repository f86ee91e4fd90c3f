/*
 * Opens EMI's recipe screen on sticks beside a table whose storage holds two logs, and checks the
 * tooltip on the stick recipe along with what fill then crafts. The tooltip starts as WAITING. It
 * settles to READY once EMI's bill of materials (BoM) names a planks recipe, and to MISSING while
 * it names none. Every change to that tree must turn it back to WAITING at once.
 */
package org.galrora.chaincrafting.integration.emi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.BoM;
import host.Emi;
import host.Host;
import host.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChainCraftingEmiTest {

    /**
     * The tooltips are compared as exact lists of lines.
     */
    private static final List<String> READY = List.of("Crafts the missing parts first");
    private static final List<String> MISSING = List.of("Not enough of a provided item");
    private static final List<String> WAITING = List.of("Checking materials...");

    @TempDir
    Path dir;

    /**
     * Set by open() and read by tickUntil, so each test must call open() first.
     */
    private EmiRecipe stick, planks;

    /** The table with two logs beside it and EMI's recipe screen open on sticks, whose planks are missing. */
    private Host open() {
        // The two logs go into the storage that the last assertion of fillCraftsSticksFromLogs
        // reads.
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 2));
        host.use(Main.TABLE);
        stick = Emi.recipe(new ResourceLocation("minecraft", "stick"));
        planks = Emi.recipe(new ResourceLocation("minecraft", "oak_planks"));
        Emi.show(stick);
        return host;
    }

    private void tickUntil(Host host, List<String> tooltip) {
        // Ticks at most 200 times and stops as soon as the tooltip matches. If it never matches,
        // the assertion after the loop fails and shows the last tooltip seen.
        for (int i = 0; i < 200 && !Emi.tooltip(stick).equals(tooltip); i++) host.tick();
        assertEquals(tooltip, Emi.tooltip(stick));
    }

    private static int count(Host host, Item item) {
        // Sums the counts of matching stacks in the player inventory's f_35974_ list.
        return host.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    private void fillCraftsSticksFromLogs(Host host) {
        // No tick has run since open(), so the tooltip must still read WAITING.
        assertEquals(WAITING, Emi.tooltip(stick));
        tickUntil(host, READY);

        assertTrue(Emi.fill(stick, false));
        // Waits up to 200 ticks for the first stick to appear in the inventory.
        for (int i = 0; i < 200 && count(host, Main.STICK) == 0; i++) host.tick();

        // One log gives 4 planks, and 2 of those give 4 sticks. That leaves 2 planks in the
        // inventory and 1 of the 2 logs in the chest.
        assertEquals(4, count(host, Main.STICK));
        assertEquals(2, count(host, Main.PLANKS));
        assertEquals(1, ((Container) host.level.m_7702_(Main.CHEST)).m_8020_(0).m_41613_());
    }

    @Test
    void fillChainCraftsMissingPlanksByEmisDefaultRecipe() {
        Host host = open();
        BoM.addRecipe(planks);
        fillCraftsSticksFromLogs(host);
    }

    @Test
    void fillChainCraftsMissingPlanksByTheRecipeTree() {
        Host host = open();
        // Setting the goal alone does not choose a planks recipe. The resolution added next names
        // one.
        BoM.setGoal(stick);
        BoM.addResolution(EmiStack.of(new ItemStack(Main.PLANKS)), planks);
        fillCraftsSticksFromLogs(host);
    }

    @Test
    void recipeTreeChangesAreNoticedAtOnce() {
        Host host = open();
        // With no planks recipe chosen in the tree, the check settles on MISSING.
        tickUntil(host, MISSING);

        BoM.addRecipe(planks);
        // Checked without a tick, so the tree change has to clear the earlier answer immediately.
        assertEquals(WAITING, Emi.tooltip(stick));
        tickUntil(host, READY);

        BoM.setGoal(stick);
        assertEquals(WAITING, Emi.tooltip(stick));
        tickUntil(host, READY);

        BoM.addResolution(EmiStack.of(new ItemStack(Main.PLANKS)), planks);
        assertEquals(WAITING, Emi.tooltip(stick));
        tickUntil(host, READY);

        // Changing batches and recalculating also counts as a tree change, so the tooltip drops
        // back to WAITING.
        BoM.tree.batches = 2;
        BoM.tree.recalculate();
        assertEquals(WAITING, Emi.tooltip(stick));
    }
}
