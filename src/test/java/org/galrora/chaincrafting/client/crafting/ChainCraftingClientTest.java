package org.galrora.chaincrafting.client.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;

import host.Host;
import host.Main;
import net.minecraft.resources.ResourceLocation;

import org.galrora.chaincrafting.common.crafting.ChainCraftingProtection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ChainCraftingClientTest {

    @TempDir
    Path dir;

    @Test
    void openingTheTableFetchesTheServersProtectionAndALogoutStopsChangesUntilTheNextOne() {
        Host host = Main.world(dir, true);
        ChainCraftingProtection.Policy stored = new ChainCraftingProtection.Policy(false, true, Set.of(new ResourceLocation("minecraft", "stick")));
        host.use(Main.TABLE);
        // The exclusion popup's change goes out as the table closes: the server keeps it, the client's table is gone when the answer comes.
        ChainCraftingClient.setProtection(stored);
        host.key(GLFW.GLFW_KEY_ESCAPE);
        host.tick(2);
        assertEquals(stored, ChainCraftingProtection.policy(host.player));
        assertEquals(ChainCraftingProtection.DEFAULT, ChainCraftingProtection.policy(host.clientPlayer));
        host.use(Main.TABLE);
        assertEquals(stored, ChainCraftingProtection.policy(host.clientPlayer));

        // A logout, then another world: no change is sent before a table there has brought that server's policy.
        Host next = Main.world(dir.resolve("next"), true);
        ChainCraftingClient.setProtection(stored);
        next.tick(2);
        assertEquals(ChainCraftingProtection.DEFAULT, ChainCraftingProtection.policy(next.player));
        next.use(Main.TABLE);
        ChainCraftingClient.setProtection(stored);
        next.tick(2);
        assertEquals(stored, ChainCraftingProtection.policy(next.player));
    }
}
