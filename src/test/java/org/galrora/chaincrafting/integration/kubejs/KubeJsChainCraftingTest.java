/*
 * Builds a world with three KubeJS recipes and checks whether chain crafting can predict the
 * remainders of KubeJS ingredient actions. A pie recipe whose knife carries an action the mod does
 * not know must give an incomplete material report. A cake recipe whose inputs carry keep, damage,
 * consume and replace actions, plus flour crafted first from wheat, gets a complete report and a
 * complete craft. The helpers register items under the kubejs namespace, restrict an action to one
 * item, and lay out shaped recipes three cells per row.
 */
package org.galrora.chaincrafting.integration.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import dev.latvian.mods.kubejs.recipe.ingredientaction.ConsumeAction;
import dev.latvian.mods.kubejs.recipe.ingredientaction.DamageAction;
import dev.latvian.mods.kubejs.recipe.ingredientaction.IngredientAction;
import dev.latvian.mods.kubejs.recipe.ingredientaction.KeepAction;
import dev.latvian.mods.kubejs.recipe.ingredientaction.ReplaceAction;
import dev.latvian.mods.kubejs.recipe.special.ShapedKubeJSRecipe;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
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

class KubeJsChainCraftingTest {

    @TempDir
    Path dir;

    /** An ingredient action of a KubeJS add-on, unknown to the mod. */
    static class SmeltAction extends IngredientAction {
        @Override
        public ItemStack transform(ItemStack old, int index, CraftingContainer container) {
            return old;
        }
    }

    static Item item(String name, Item.Properties properties) {
        // Registers a new Item as kubejs:name and returns it, so recipes below can refer to it.
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("kubejs", name), new Item(properties));
    }

    static <T extends IngredientAction> T on(Item item, T action) {
        // Limits the action to the inputs matching item; each action below targets one input.
        action.filterIngredient = Ingredient.m_43929_(item);
        return action;
    }

    /** A shaped recipe in rows of three (a null input leaves its cell empty). */
    static ShapedRecipe shaped(String name, Item output, Item... inputs) {
        // Width is min(3, n) and height (n + 2) / 3, which is n / 3 rounded up. The cake's 6
        // inputs give 3 by 2 with the null in the last cell, and the pie's 2 give 2 by 1.
        // Ingredient.f_43901_ both pads the list and marks empty cells.
        return new ShapedRecipe(new ResourceLocation("kubejs", name), "", CraftingBookCategory.MISC, Math.min(3, inputs.length), (inputs.length + 2) / 3,
                NonNullList.m_122783_(Ingredient.f_43901_, Arrays.stream(inputs).map(input -> input == null ? Ingredient.f_43901_ : Ingredient.m_43929_(input))
                        .toArray(Ingredient[]::new)), new ItemStack(output));
    }

    /** Cake from a kept knife, a damaged saw, a consumed milk bucket, a replaced egg and flour crafted from wheat. */
    @Test
    void chainCraftLeavesActionRemaindersAndUnknownActionFailsPrediction() {
        Item wheat = item("wheat", new Item.Properties()), flour = item("flour", new Item.Properties());
        // Knife and saw get 50 durability, so the saw's 5 points of damage leave it in the grid.
        Item knife = item("knife", new Item.Properties().m_41503_(50)), saw = item("saw", new Item.Properties().m_41503_(50));
        // Milk leaves a bucket as its ordinary remainder; because of the ConsumeAction on it, no
        // bucket is expected at the end.
        Item bucket = item("bucket", new Item.Properties()), milk = item("milk_bucket", new Item.Properties().m_41495_(bucket));
        Item egg = item("egg", new Item.Properties()), shell = item("shell", new Item.Properties());
        Item cake = item("cake", new Item.Properties()), pie = item("pie", new Item.Properties());
        // The unknown action on the knife is what makes the pie's remainders unpredictable.
        ShapedKubeJSRecipe unknown = new ShapedKubeJSRecipe(shaped("pie", pie, knife, wheat), List.of(on(knife, new SmeltAction())));
        Host host = new Host(dir, List.of(unknown,
                new ShapelessRecipe(new ResourceLocation("kubejs", "flour"), "", CraftingBookCategory.MISC, new ItemStack(flour),
                        NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(wheat))),
                new ShapedKubeJSRecipe(shaped("cake", cake, knife, saw, milk, egg, flour, null), List.of(on(knife, new KeepAction()),
                        on(saw, new DamageAction(5)), on(milk, new ConsumeAction()), on(egg, new ReplaceAction(new ItemStack(shell)))))));
        BlockPos table = new BlockPos(0, 64, 2);
        host.level.m_46597_(table, Blocks.f_50091_.m_49966_());
        // One of each input goes into the player's inventory; flour is absent, so the plan must
        // craft it from the wheat.
        List.of(knife, saw, milk, egg, wheat).forEach(item -> host.player.m_150109_().m_36054_(new ItemStack(item)));
        host.use(table);
        // The unknown action's remainder cannot be predicted, so the pie's material report is incomplete.
        assertFalse(Requests.reply(host, new ChainCraftingNetwork.PreviewRequest(host.clientPlayer.f_36096_.f_38840_, 1, new ItemStack(pie), 1, false, false,
                ChainCraftingPlan.Options.defaults(List.of())), ChainCraftingNetwork.MaterialResult.class).materials().complete());
        host.tick(4); // the server takes one preview per 4 ticks and answers "retry" to a sooner one

        // The policy preview for the cake is answered with a TreeResult, and the MaterialResult it
        // brings is found among host.received below.
        Requests.reply(host, new ChainCraftingNetwork.PolicyPreviewRequest(new ChainCraftingNetwork.PreviewRequest(host.clientPlayer.f_36096_.f_38840_,
                1, new ItemStack(cake), 1, false, false, ChainCraftingPlan.Options.defaults(List.of())), true), ChainCraftingNetwork.TreeResult.class);
        // Every remainder is predicted (without KubeJS's adapter the material report is incomplete).
        assertTrue(host.received.stream().anyMatch(message -> message instanceof ChainCraftingNetwork.MaterialResult result && result.materials().complete()));
        assertEquals("complete", Requests.craft(host, new ItemStack(cake), 1).reason());
        // The non-empty stacks of the open menu's slots, in slot order, after the craft.
        List<ItemStack> items = host.player.f_36096_.f_38839_.stream().map(slot -> slot.m_7993_()).filter(stack -> !stack.m_41619_()).toList();
        // The knife is kept, the saw is worn, the egg is replaced by a shell and the cake is made.
        // The milk, its bucket and the wheat used for flour are gone.
        assertEquals(List.of(knife, saw, shell, cake), items.stream().map(ItemStack::m_41720_).toList());
        // Damage 0 on the knife (KeepAction) and 5 on the saw (DamageAction(5)).
        assertEquals(List.of(0, 5), List.of(items.get(0).m_41773_(), items.get(1).m_41773_()));
    }
}
