package org.galrora.chaincrafting.client.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import host.Host;
import host.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.level.LevelEvent;

import org.galrora.chaincrafting.common.crafting.ChainCraftingProtection;
import org.galrora.chaincrafting.common.crafting.ChainCraftingRecipeIndex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChainCraftingClientTest {

    @TempDir
    Path dir;

    @Test
    void openingTheTableFetchesTheServersProtectionAndResetsClearIt() {
        Host host = Main.world(dir, true);
        ChainCraftingProtection.Policy stored = new ChainCraftingProtection.Policy(false, true, Set.of(new ResourceLocation("minecraft", "stick")));
        ChainCraftingProtection.update(host.player, stored);
        host.use(Main.TABLE);

        assertTrue(ChainCraftingClient.protectionReady());
        assertEquals(stored, ChainCraftingProtection.policy(host.clientPlayer));
        assertEquals(stored, ChainCraftingProtection.policy(host.player));

        ChainCraftingRecipeIndex index = ChainCraftingClient.recipeIndex();
        assertSame(index, ChainCraftingClient.recipeIndex());
        Host.FORGE_BUS.post(new RecipesUpdatedEvent(host.clientRecipes));
        assertNotSame(index, index = ChainCraftingClient.recipeIndex());
        Host.FORGE_BUS.post(new TagsUpdatedEvent(host.clientLevel.m_9598_(), true, true));
        assertNotSame(index, ChainCraftingClient.recipeIndex());

        Host.FORGE_BUS.post(new LevelEvent.Unload(host.clientLevel));
        assertFalse(ChainCraftingClient.protectionReady());
        host.tick(2);
        assertTrue(ChainCraftingClient.protectionReady());
        host.stop();
        assertFalse(ChainCraftingClient.protectionReady());
    }
}
