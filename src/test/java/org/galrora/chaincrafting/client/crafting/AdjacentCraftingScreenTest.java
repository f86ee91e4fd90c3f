package org.galrora.chaincrafting.client.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.Main;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdjacentCraftingScreenTest {

    @TempDir
    Path dir;

    @Test
    void screenShowsTextFromTheLanguageFilesNotKeys() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 3));
        host.use(Main.TABLE);

        List<String> texts = host.render(0, 0).drawn.stream().filter(d -> d.kind().equals("text")).map(GuiGraphics.Drawn::detail).toList();
        assertTrue(texts.containsAll(List.of("Adjacent Storage", "Crafting", "Inventory")), texts::toString);
        assertTrue(texts.stream().noneMatch(text -> text.contains("galrora.") || text.contains("container.")), texts::toString);
    }

    @Test
    void recipeBookOpensLeftOfTheStoragePanel() {
        Host host = Main.world(dir, true);
        host.minecraft.m_91268_().m_85378_(1);
        try {
            host.use(Main.TABLE);
            int width = host.minecraft.f_91080_.f_96543_, height = host.minecraft.f_91080_.f_96544_;
            host.click(host.screenLeft() + 131 + 5, height / 2 - 49 + 5, 0, false);

            GuiGraphics.Drawn book = host.render(0, 0).drawn.stream().filter(d -> d.detail().contains("recipe_book.png")).findFirst().orElseThrow();
            assertEquals((width - 147) / 2 - 149, book.x1());
            assertTrue(book.x2() <= host.screenLeft());
        } finally {
            host.minecraft.m_91268_().m_85378_(2);
        }
    }
}
