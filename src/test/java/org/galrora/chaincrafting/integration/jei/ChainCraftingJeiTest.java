/*
 * Drives JEI's recipe screen and bookmark overlay through a headless host, with EMI absent, to
 * check chain crafting from the recipe layouts. It covers the "+" button crafting and refusing,
 * the per-item quantity box, recording recipe choices, and bookmark tree rows and their
 * persistence. Each test calls recipes() to build a world whose chest holds the given logs, open
 * the table, open JEI from the table's arrow, and wait until both layouts' "+" tooltips have left
 * their pending texts. Clicks and keys go to screen coordinates built from the constants. render()
 * places the mouse before a click or key, and tooltip() and texts() read what was drawn.
 */
package org.galrora.chaincrafting.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import host.Host;
import host.Jei;
import host.Main;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.galrora.chaincrafting.client.crafting.ChainCraftingPlans;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JEI without EMI: its recipe screen opened from the adjacent table's arrow (planks layout at y 32, sticks at y 96; "+"
 * 41 below a layout's top, the quantity box 26, the moved bookmark button 11, all at x 253..266), and the bookmark
 * overlay left of it.
 */
class ChainCraftingJeiTest {
    /**
     * BUTTONS is the middle of the 253..266 column, and PLUS, QUANTITY and BOOKMARK are each 6
     * more than the offsets in the class comment, so planks' "+" is clicked at (259, 32 + 47 =
     * 79).
     */
    private static final int BUTTONS = 259, PLANKS = 32, STICKS = 96, PLUS = 47, QUANTITY = 32, BOOKMARK = 17;

    /**
     * Each test's world folder; the grouped-plan test builds two hosts on it to stand for one game
     * folder.
     */
    @TempDir
    Path dir;

    /** Runs in the JVM whose host has JEI without EMI (the surefire execution "jei"); fails elsewhere. JEI's bookmarks start empty. */
    @BeforeEach
    void jeiWithoutEmi() throws IOException {
        Host.boot();
        assertTrue(ModList.get().isLoaded("jei") && !ModList.get().isLoaded("emi"));
        // The config folder comes from FMLPaths, not from dir, so a bookmarks file written by an
        // earlier test would otherwise be loaded here.
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("jei/bookmarks.ini"));
    }

    /**
     * Builds a world with stored in its chest, opens the table and then JEI's recipe screen from
     * the table's arrow. It returns once neither layout's "+" tooltip reads "Move items" or
     * "Checking materials...", or after await's limit.
     */
    private Host recipes(ItemStack... stored) {
        Host host = Main.world(dir, true, stored);
        host.use(Main.TABLE);
        host.click(host.screenLeft() + 126 + 100, host.screenTop() + 40, 0, false);
        await(host, () -> Stream.of(PLANKS, STICKS).map(y -> tooltip(host, BUTTONS, y + PLUS))
            .noneMatch(tooltip -> tooltip.equals("Move items") || tooltip.equals("Checking materials...")));
        return host;
    }

    /** Ticks until arrived holds, at most 2000 ticks (the server answers in ~1 ms slices of its ticks). */
    private static void await(Host host, BooleanSupplier arrived) {
        // Returns silently when the limit is reached, which is why each await in this class is
        // followed by an assertion of the same condition.
        for (int i = 0; i < 2000 && !arrived.getAsBoolean(); i++) host.tick();
    }

    private static String tooltip(Host host, int x, int y) {
        // Renders with the mouse at (x, y) and gives the first tooltip drawn, or "" when none is,
        // so a startsWith check on it is simply false.
        return host.render(x, y).drawn.stream().filter(d -> d.kind().equals("tooltip")).map(GuiGraphics.Drawn::detail).findFirst().orElse("");
    }

    private static String texts(Host host) {
        // Joining with "|" lets a check such as "Stick|shadow ×4|shadow item" require three texts
        // drawn one after another.
        return String.join("|", host.render(0, 0).drawn.stream().filter(d -> d.kind().equals("text")).map(GuiGraphics.Drawn::detail).toList());
    }

    private static int count(Host host, Item item) {
        // Sums the sizes of every stack of item in the player's f_35974_ list, so a count split
        // over several slots adds up.
        return host.player.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    private static Container chest(Host host) {
        return (Container) host.level.m_7702_(Main.CHEST);
    }

    @Test
    void plusOnFocusedTargetChainCraftsTheMaximumThenRefusesWithoutMaterials() {
        // One log gives 4 planks and 4 planks give 8 sticks, the maximum the counts below expect,
        // with no planks left over.
        Host host = recipes(new ItemStack(Main.LOG, 1));
        // Sticks' bookmark button makes a sticks group; a click on its row focuses it and JEI shows sticks alone.
        host.render(0, 0);
        host.click(BUTTONS, STICKS + BOOKMARK, 0, false);
        host.render(0, 0);
        host.click(10, 10, 0, false);
        await(host, () -> tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Click to craft"));
        assertTrue(tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Click to craft"));
        // The last argument true is a shift-click, which this test expects to craft the maximum.
        host.click(BUTTONS, PLANKS + PLUS, 0, true);
        assertTrue(ChainCraftingJei.executing());
        // The craft runs over ticks; up to 400 are allowed before the counts are checked.
        for (int i = 0; i < 400 && ChainCraftingJei.executing(); i++) host.tick();
        assertEquals(8, count(host, Main.STICK));
        assertEquals(0, count(host, Main.PLANKS));

        // The craft closed JEI: its arrow again, and with nothing left to craft from, "+" refuses.
        host.click(host.screenLeft() + 126 + 100, host.screenTop() + 40, 0, false);
        await(host, () -> tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Not enough materials"));
        assertTrue(tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Not enough materials"));
        host.click(BUTTONS, PLANKS + PLUS, 0, false);
        assertFalse(ChainCraftingJei.executing());
        // The refused click leaves JEI's recipe screen open rather than returning to the table.
        assertSame(Jei.runtime.recipes, host.minecraft.f_91080_);
    }

    @Test
    void quantityBoxKeepsNumberPerItemAndNextCraftMakesThatMany() {
        Host host = recipes(new ItemStack(Main.LOG, 3));
        host.render(0, 0);
        // Focuses planks' quantity box; the number applies to planks only, as the sticks check
        // below shows.
        host.click(BUTTONS, PLANKS + QUANTITY, 0, false);
        host.type('5');
        host.type('x');
        // 257 is GLFW's Enter key, which commits the box.
        host.key(257);
        // Saved as 5, so the 'x' was refused (text "5x" would not be saved).
        assertEquals(5, ChainCraftingPlans.viewerQuantity(new ItemStack(Main.PLANKS)));
        assertEquals(1, ChainCraftingPlans.viewerQuantity(new ItemStack(Main.STICK)));
        await(host, () -> tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Click to craft 5"));
        assertTrue(tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Click to craft 5"));
        host.click(BUTTONS, PLANKS + PLUS, 0, false);
        // Two crafts of 4 planks reach at least 5, using 2 of the 3 logs, hence 8 planks and 1 log
        // left in chest slot 0.
        await(host, () -> count(host, Main.PLANKS) == 8);
        assertEquals(8, count(host, Main.PLANKS));
        assertEquals(1, chest(host).m_8020_(0).m_41613_());
    }

    @Test
    void viewerLoopRefreshesAvailabilityWhenStorageChanges() {
        Host host = recipes(new ItemStack(Main.LOG, 1));
        // The chest is emptied while JEI stays open, so the tooltip can only change if
        // availability is checked again without reopening.
        chest(host).m_6836_(0, ItemStack.f_41583_);
        await(host, () -> tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Not enough materials"));
        assertTrue(tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Not enough materials"));
        // Two logs make planks craftable again.
        chest(host).m_6836_(0, new ItemStack(Main.LOG, 2));
        await(host, () -> tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Click to craft"));
        assertTrue(tooltip(host, BUTTONS, PLANKS + PLUS).startsWith("Click to craft"));
    }

    @Test
    void bookmarkButtonAndKeyRecordRecipeChoices() {
        Host host = recipes(new ItemStack(Main.LOG, 3));
        host.render(0, 0);
        // The planks layout's bookmark button records planks' recipe.
        host.click(BUTTONS, PLANKS + BOOKMARK, 0, false);
        // The bookmark key (A) over the sticks layout.
        host.render(BUTTONS - 100, STICKS + 20);
        // 65 is GLFW's A key, the bookmark key here, acting on the sticks layout under the mouse.
        host.key(65);
        host.tick(2);
        assertTrue(ChainCraftingJei.recorded((CraftingRecipe) Main.recipes().get(0)));
        assertTrue(ChainCraftingJei.recorded((CraftingRecipe) Main.recipes().get(1)));
        // Once recorded, planks' bookmark button reports the recipe as used in the chain.
        assertTrue(tooltip(host, BUTTONS, PLANKS + BOOKMARK).startsWith("Used in the chain"));
    }

    @Test
    void bookmarkTreeRowsFocusOpenExclusionsCollapseAndRemove() throws IOException {
        Host host = recipes(new ItemStack(Main.LOG, 3));
        host.render(0, 0);
        host.click(BUTTONS, STICKS + BOOKMARK, 0, false);
        host.tick(2);
        Path subtrees = FMLPaths.CONFIGDIR.get().resolve("gtl-chain-crafting-subtrees.json");
        // Flushing and then deleting the file means the isRegularFile check below passes only if
        // focusing writes it again.
        ChainCraftingPlans.flush();
        Files.deleteIfExists(subtrees);
        host.render(0, 0);
        host.click(10, 10, 0, false);
        await(host, () -> ChainCraftingJei.tree() != null && texts(host).contains("Stick|shadow ×4|shadow item"));
        assertTrue(ItemStack.m_150942_(new ItemStack(Main.STICK), ChainCraftingJei.focused()));
        assertTrue(texts(host).contains("Stick|shadow ×4|shadow item"));
        // The focused sticks bookmark's tree holds 3 nodes.
        assertEquals(3, ChainCraftingJei.tree().nodes().size());
        // The focused bookmark's tree is kept as the world's shared branches, in the third plans file.
        ChainCraftingPlans.flush();
        assertTrue(Files.isRegularFile(subtrees));

        // Right-click on the planks row below, Escape, a click on the root row's arrow, then the bookmark key on the row.
        host.click(50, 28, 1, false);
        assertTrue(texts(host).contains("Block recipe in this plan"));
        // 256 is GLFW's Escape, closing the right-click menu before the next click.
        host.key(256);
        // x 5 hits the root row's arrow rather than the row at x 10; this clears the focus, so no
        // "×" count is drawn.
        host.click(5, 10, 0, false);
        host.tick(2);
        assertTrue(ChainCraftingJei.focused().m_41619_());
        assertFalse(texts(host).contains("×"));

        host.render(10, 10);
        // With the mouse on the row at (10, 10), the bookmark key removes the bookmark, leaving
        // JEI's list empty.
        host.key(65);
        assertTrue(Jei.runtime.bookmarks.getElements().isEmpty());
    }

    @Test
    void groupedPlanKeepsItsBookmarkAndTreeRowsInTheNextStartOnTheSameGameFolder() {
        Host host = recipes(new ItemStack(Main.LOG, 3));
        host.render(0, 0);
        host.click(BUTTONS, STICKS + BOOKMARK, 0, false);
        host.tick(2);
        // Stops the first host; the next one uses the same dir and config folder, so its bookmarks
        // and plans come back from disk.
        host.stop();

        Host next = recipes(new ItemStack(Main.LOG, 3));
        next.render(0, 0);
        next.click(10, 10, 0, false);
        // The focus click brings back the same sticks tree rows as before the restart.
        await(next, () -> texts(next).contains("Stick|shadow ×4|shadow item"));
        assertTrue(ItemStack.m_150942_(new ItemStack(Main.STICK), ChainCraftingJei.focused()));
        assertTrue(texts(next).contains("Stick|shadow ×4|shadow item"));
    }

    @Test
    void treeRowsAnswerAgainAfterTheTableIsClosedAndReopened() {
        Host host = recipes(new ItemStack(Main.LOG, 3));
        host.render(0, 0);
        host.click(BUTTONS, STICKS + BOOKMARK, 0, false);
        // Two Escapes close JEI's screen and then the table.
        host.key(256);
        host.key(256);
        host.tick(2);
        // The table is reopened directly, not through JEI's arrow, and the bookmark rows must
        // still answer.
        host.use(Main.TABLE);
        host.render(0, 0);
        host.click(10, 10, 0, false);
        await(host, () -> texts(host).contains("Stick|shadow ×4|shadow item"));
        // The right-click menu on the planks row still opens after the reopen.
        host.click(50, 28, 1, false);
        assertTrue(texts(host).contains("Block recipe in this plan"));
    }
}
