/*
 * Tests the chain crafter against GTCEu tools, fluid cells and material data. Tools are GTToolItem
 * instances built on the Stats record, and the Host is built on four recipes under the gtceu
 * namespace. preview asks the server for a route tree through Requests.reply after a few ticks.
 * Requests.craft runs a real chain craft, and its results are then read back from the player's
 * menu slots.
 */
package org.galrora.chaincrafting.integration.gtceu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.gregtechceu.gtceu.api.data.chemical.ChemicalHelper;
import com.gregtechceu.gtceu.api.data.chemical.material.Material;
import com.gregtechceu.gtceu.api.data.chemical.material.stack.MaterialEntry;
import com.gregtechceu.gtceu.api.data.tag.TagPrefix;
import com.gregtechceu.gtceu.api.item.GTToolItem;
import com.gregtechceu.gtceu.api.item.tool.IGTToolDefinition;
import com.gregtechceu.gtceu.api.recipe.ShapedFluidContainerRecipe;
import com.gregtechceu.gtceu.api.recipe.ingredient.FluidContainerIngredient;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;

import org.galrora.chaincrafting.common.crafting.ChainCraftingNetwork;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;
import org.galrora.chaincrafting.integration.Requests;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GtChainCraftingTest {

    @TempDir
    Path dir;

    /**
     * The record components share names with the interface's getters. The generated accessor
     * therefore serves getBrokenStack(), while getToolDamagePerCraft(ItemStack) needs the explicit
     * override that returns the component.
     */
    record Stats(int getToolDamagePerCraft, ItemStack getBrokenStack) implements IGTToolDefinition {
        @Override
        public int getToolDamagePerCraft(ItemStack stack) {
            return getToolDamagePerCraft;
        }
    }

    /**
     * Registers the given item as gtceu:name and returns it. The one-argument form below registers
     * a plain item.
     */
    static Item item(String name, Item item) {
        return BuiltInRegistries.f_257033_.register(id(name), item);
    }

    static Item item(String name) {
        return item(name, new Item(new Item.Properties()));
    }

    static ResourceLocation id(String name) {
        return new ResourceLocation("gtceu", name);
    }

    /**
     * Ticks 5 times, then sends a one-item PreviewRequest for target wrapped in a
     * PolicyPreviewRequest with true, and returns the TreeResult. Other replies to the same
     * request stay in host.received until the next reply call clears them.
     */
    static ChainCraftingNetwork.TreeResult preview(Host host, Item target) {
        host.tick(5);
        return Requests.reply(host, new ChainCraftingNetwork.PolicyPreviewRequest(new ChainCraftingNetwork.PreviewRequest(host.clientPlayer.f_36096_.f_38840_,
                1, new ItemStack(target), 1, false, false, ChainCraftingPlan.Options.defaults(List.of())), true), ChainCraftingNetwork.TreeResult.class);
    }

    /**
     * A rod from a plate and a water cell, the plate from an ingot between a worn hammer and an electric wrench: the
     * hammer breaks, the wrench wears and discharges, the cell is emptied; and a GT ingot is a basic material, so the
     * route tree does not expand it into nuggets.
     */
    @Test
    void chainCraftWearsDischargesAndBreaksToolsEmptiesCellAndKeepsIngotsBasic() {
        Item broken = item("broken_hammer");
        // The hammer takes 10 per craft and leaves broken_hammer. The wrench takes 10 per craft
        // and leaves an empty stack. Both properties get m_41503_(100), and the constructors get
        // -1 and 1.
        Item hammer = item("hammer", new GTToolItem(new Stats(10, new ItemStack(broken)), -1, new Item.Properties().m_41503_(100)));
        Item wrench = item("wrench", new GTToolItem(new Stats(10, ItemStack.f_41583_), 1, new Item.Properties().m_41503_(100)));
        Item ingot = item("iron_ingot"), nugget = item("iron_nugget"), plate = item("iron_plate"), rod = item("iron_rod"), frame = item("iron_frame");
        Item cell = item("fluid_cell", new Item(new Item.Properties().m_41487_(1)));
        // This material entry marks the ingot as a basic material, so the frame's tree stops at
        // the ingot rather than expanding into nuggets.
        ChemicalHelper.ITEM_MATERIAL_ENTRY.put(ingot, new MaterialEntry(TagPrefix.ingot, new Material("iron")));
        // The recipes are: plate from a 1x3 column of hammer, ingot and wrench; rod from plate
        // over 1000 of water in a fluid container; ingot from one nugget; and frame from one
        // ingot.
        Host host = new Host(dir, List.of(
                new ShapedRecipe(id("plate"), "", CraftingBookCategory.MISC, 1, 3, NonNullList.m_122783_(Ingredient.f_43901_,
                        Ingredient.m_43929_(hammer), Ingredient.m_43929_(ingot), Ingredient.m_43929_(wrench)), new ItemStack(plate)),
                new ShapedFluidContainerRecipe(id("rod"), "", CraftingBookCategory.MISC, 1, 2, NonNullList.m_122783_(Ingredient.f_43901_,
                        Ingredient.m_43929_(plate), new FluidContainerIngredient("water", 1000)), new ItemStack(rod)),
                new ShapelessRecipe(id("ingot"), "", CraftingBookCategory.MISC, new ItemStack(ingot),
                        NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(nugget))),
                new ShapelessRecipe(id("frame"), "", CraftingBookCategory.MISC, new ItemStack(frame),
                        NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(ingot)))));
        // The table goes at (0, 64, 2) instead of a position from Main, and host.use opens it
        // below.
        BlockPos table = new BlockPos(0, 64, 2);
        host.level.m_46597_(table, Blocks.f_50091_.m_49966_());
        ItemStack worn = new ItemStack(hammer), electric = new ItemStack(wrench), water = new ItemStack(cell);
        // 95 via m_41721_, set against the 100 given by m_41503_. One craft at 10 takes the hammer
        // to 105, past 100, which matches the broken_hammer asserted at the end.
        worn.m_41721_(95);
        // Charge starts at 5000, and the test expects 4000 after one craft.
        electric.m_41784_().m_128356_("Charge", 5000);
        // A Fluid tag holding 1000 water, which is exactly what the rod's FluidContainerIngredient
        // asks for, so one rod leaves the cell empty.
        CompoundTag fluid = new CompoundTag();
        fluid.m_128359_("FluidName", "water");
        fluid.m_128405_("Amount", 1000);
        water.m_41784_().m_128365_("Fluid", fluid);
        // Gives one hammer, one wrench, one ingot and one filled cell. No nugget is given, so the
        // plate has to come from the ingot already held.
        List.of(worn, electric, new ItemStack(ingot), water).forEach(host.player.m_150109_()::m_36054_);
        host.use(table);

        // The frame needs one ingot, so the tree must hold only the frame's recipe node and one
        // recipe-less node with reason external, with no nugget branch below it.
        var tree = preview(host, frame).tree();
        assertEquals(List.of("root", "external"), tree.nodes().stream().map(node -> node.recipe() == null ? node.reason() : "root").toList());
        // The rod's preview knows every remainder (without GTCEu's adapters its material report is incomplete).
        preview(host, rod);
        // The returned TreeResult is discarded. Instead, the check scans host.received for a
        // complete MaterialResult sent in answer to the same request.
        assertTrue(host.received.stream().anyMatch(message -> message instanceof ChainCraftingNetwork.MaterialResult result && result.materials().complete()));

        // One rod needs the plate crafted first from the ingot between the two tools. The reason
        // checked is that of the final Status, which is no longer active.
        assertEquals("complete", Requests.craft(host, new ItemStack(rod), 1).reason());
        // Non-empty stacks from every slot of the player's open menu, in slot order.
        List<ItemStack> items = host.player.f_36096_.f_38839_.stream().map(slot -> slot.m_7993_()).filter(stack -> !stack.m_41619_()).toList();
        // The ingot and plate are used up. What remains is the emptied cell, the rod,
        // broken_hammer in place of the hammer, and the wrench.
        assertEquals(List.of(cell, rod, broken, wrench), items.stream().map(ItemStack::m_41720_).toList());
        // The cell keeps its item but loses its Fluid tag.
        assertFalse(items.get(0).m_41783_().m_128441_("Fluid"));
        // m_41773_ reads 10 on the wrench: one craft at the 10 per craft given by Stats.
        assertEquals(10, items.get(3).m_41773_());
        // Charge fell by 1000, from 5000 to 4000.
        assertEquals(4000, items.get(3).m_41783_().m_128454_("Charge"));
    }
}
