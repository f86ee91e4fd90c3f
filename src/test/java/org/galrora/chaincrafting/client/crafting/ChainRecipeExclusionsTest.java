package org.galrora.chaincrafting.client.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import host.Emi;
import host.Host;
import host.Main;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import org.galrora.chaincrafting.common.crafting.ChainCraftingProtection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ChainRecipeExclusionsTest {

    @TempDir
    Path dir;

    @Test
    void rightClickOnAFavoriteOpensThePopupThatBlocksProtectsAndUnblocksFromItsList() {
        Host host = Main.world(dir, true);
        assertTrue(ModList.get().isLoaded("emi"), "the favorites are EMI's");
        host.use(Main.TABLE);
        ItemStack stick = new ItemStack(Main.STICK);
        ResourceLocation sticks = new ResourceLocation("minecraft", "stick");
        int[] favorite = Emi.favorite(stick, Emi.recipe(sticks));

        press(host, favorite, "Block recipe in this plan");
        assertTrue(ChainCraftingPlans.blockedHere(stick, sticks));
        press(host, favorite, "Block recipe in this world");
        assertEquals(Set.of(sticks), ChainCraftingPlans.globalBlocked());
        press(host, favorite, "Protect Stick");
        host.tick(2);
        press(host, favorite, "Protect named items: On");
        host.tick(2);
        assertEquals(new ChainCraftingProtection.Policy(false, true, Set.of(sticks)), ChainCraftingProtection.policy(host.player));

        press(host, favorite, "Blocked recipes");
        assertTrue(texts(host).containsAll(List.of("Plan: Stick", "World: Stick", "Protected: Stick")), texts(host)::toString);
        host.type('z');
        assertTrue(texts(host).contains("No blocked recipes"));
        host.key(GLFW.GLFW_KEY_BACKSPACE);
        press(host, favorite, "Plan: Stick");
        assertFalse(ChainCraftingPlans.blockedHere(stick, sticks));
        assertFalse(texts(host).contains("Plan: Stick"));
    }

    @Test
    void scrollOverTheBlockedListShowsItsLaterRows() {
        Host host = Main.world(dir, true);
        assertTrue(ModList.get().isLoaded("emi"), "the favorites are EMI's");
        host.use(Main.TABLE);
        ItemStack stick = new ItemStack(Main.STICK);
        int[] favorite = Emi.favorite(stick, Emi.recipe(new ResourceLocation("minecraft", "stick")));
        press(host, favorite, "Block recipe in this plan");
        ChainCraftingPlans.setBlocked(stick, IntStream.range(0, 9).mapToObj(i -> new ResourceLocation("minecraft", "r" + i)).toList(), true, true);

        press(host, favorite, "Blocked recipes");
        assertFalse(texts(host).contains("World: minecraft:r6"), texts(host)::toString);
        GuiGraphics.Drawn row = host.render(0, 0).drawn.stream().filter(d -> d.detail().endsWith("World: minecraft:r0")).findFirst().orElseThrow();
        host.scroll(row.x1(), row.y1(), -1);
        assertTrue(texts(host).contains("World: minecraft:r6"), texts(host)::toString);
    }

    private static List<String> texts(Host host) {
        return host.render(0, 0).drawn.stream().filter(d -> d.kind().equals("text")).map(d -> d.detail().replace("shadow ", "")).toList();
    }

    /** Clicks the text label, right-clicking the favorite first when the popup does not show it. */
    private static void press(Host host, int[] favorite, String label) {
        if (!texts(host).contains(label)) host.click(favorite[0], favorite[1], 1, false);
        GuiGraphics.Drawn text = host.render(0, 0).drawn.stream().filter(d -> d.kind().equals("text") && d.detail().replace("shadow ", "").equals(label))
                .findFirst().orElseThrow(() -> new AssertionError(label + " not in " + texts(host)));
        host.click((text.x1() + text.x2()) / 2.0, (text.y1() + text.y2()) / 2.0, 0, false);
    }
}
