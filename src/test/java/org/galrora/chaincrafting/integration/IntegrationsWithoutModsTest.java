/*
 * Checks that, with no integration adapter registered, a preview of a recipe using a GTCEu tool
 * reports its materials as incomplete. The test registers a hammer with a fixed per-craft value
 * and builds a shapeless plate recipe from that hammer and a log. It then places and opens a block
 * at Main.TABLE with both items in the player's inventory. Finally it sends a PreviewRequest for
 * one plate and waits through Requests.reply for the MaterialResult.
 */
package org.galrora.chaincrafting.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import com.gregtechceu.gtceu.api.item.GTToolItem;
import com.gregtechceu.gtceu.api.item.tool.IGTToolDefinition;

import host.Host;
import host.Main;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;

import org.galrora.chaincrafting.common.crafting.ChainCraftingNetwork;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with none of the stand-in mods (surefire's without-mods execution): no adapter is registered. */
class IntegrationsWithoutModsTest {

    /**
     * JUnit supplies a fresh temporary directory for each test, and the Host keeps its world files
     * there.
     */
    @TempDir
    Path dir;

    /** A plate from a GTCEu hammer and a log: without GTCEu's adapter the hammer's wear cannot be told, so the material report is incomplete. */
    @Test
    void gtToolWearIsNotPredictedWithoutGtceu() {
        // Registered under the gtceu namespace with a definition that gives 10 per craft and an
        // empty broken stack. Its properties get m_41503_(100) and the constructor gets -1.
        Item hammer = BuiltInRegistries.f_257033_.register(new ResourceLocation("gtceu", "hammer"), new GTToolItem(new IGTToolDefinition() {
            @Override
            public int getToolDamagePerCraft(ItemStack stack) {
                return 10;
            }

            @Override
            public ItemStack getBrokenStack() {
                return ItemStack.f_41583_;
            }
        }, -1, new Item.Properties().m_41503_(100)));
        // The item id gtceu:plate is the same as the recipe id below, but items and recipes are
        // kept in separate places, so the two do not collide.
        Item plate = BuiltInRegistries.f_257033_.register(new ResourceLocation("gtceu", "plate"), new Item(new Item.Properties()));
        // The Host is built on this single recipe: the hammer and Main.LOG make one plate.
        Host host = new Host(dir, List.of(new ShapelessRecipe(new ResourceLocation("gtceu", "plate"), "", CraftingBookCategory.MISC, new ItemStack(plate),
                NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(hammer), Ingredient.m_43929_(Main.LOG)))));
        // Places the block state at Main.TABLE that host.use opens just after.
        host.level.m_46597_(Main.TABLE, Blocks.f_50091_.m_49966_());
        // Puts one hammer and one log into the player's inventory, which are exactly the inputs of
        // one craft.
        List.of(hammer, Main.LOG).forEach(item -> host.player.m_150109_().m_36054_(new ItemStack(item)));
        host.use(Main.TABLE);

        // The request carries the open client menu's f_38840_, count 1, the plate as target,
        // quantity 1, two false flags and default options. Only the complete flag of the returned
        // materials is checked.
        assertFalse(Requests.reply(host, new ChainCraftingNetwork.PreviewRequest(host.clientPlayer.f_36096_.f_38840_, 1, new ItemStack(plate), 1, false, false,
                ChainCraftingPlan.Options.defaults(List.of())), ChainCraftingNetwork.MaterialResult.class).materials().complete());
    }
}
