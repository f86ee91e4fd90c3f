/*
 * Checks that ChainCraftingPlanner puts a two-level chain in order. The inventory holds one log
 * and nothing else, and the request is for 4 sticks. The plan must run the planks recipe before
 * the sticks recipe. The planner gets its recipes directly as a list, and the level passed beside
 * them is built from a fresh RecipeManager.
 */
package org.galrora.chaincrafting.common.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.junit.jupiter.api.Test;

class ChainCraftingPlannerTest {

    /**
     * Registers a plain item under the test namespace and returns it, so each test item is
     * distinct from vanilla items.
     */
    private static Item item(String name) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("test", name), new Item(new Item.Properties()));
    }

    @Test
    void plansTwoLevelChainInOrder() {
        Item log = item("planner_log"), planks = item("planner_planks"), stick = item("planner_stick");
        // One log gives 4 planks (shapeless), and a shaped grid 1 wide and 2 tall of planks gives
        // 4 sticks. A single log therefore covers the 2 planks that the 4 sticks need.
        List<CraftingRecipe> recipes = List.of(
                new ShapelessRecipe(new ResourceLocation("test", "planks"), "", CraftingBookCategory.MISC,
                        new ItemStack(planks, 4), NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(log))),
                new ShapedRecipe(new ResourceLocation("test", "sticks"), "", CraftingBookCategory.MISC, 1, 2,
                        NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(planks), Ingredient.m_43929_(planks)),
                        new ItemStack(stick, 4)));
        // An anonymous MinecraftServer subclass is enough to back the level the planner takes.
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world"), new RecipeManager(), RegistryAccess.f_243945_) {});

        // 36 empty stacks, after which slot 0 holds the only log.
        List<ItemStack> inventory = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
        inventory.set(0, new ItemStack(log, 1));

        // The third argument is an empty list. The target is one stick with a total of 4, which is
        // exactly one run of the sticks recipe.
        ChainCraftingPlanner.Plan plan = new ChainCraftingPlanner(level, recipes, List.of())
                .plan(inventory, new ItemStack(stick), 4);

        // Steps are compared by their recipe id strings. Planks must come first because the sticks
        // step consumes the planks that the earlier step produces.
        assertEquals(List.of("test:planks", "test:sticks"),
                plan.steps().stream().map(step -> step.recipe().toString()).toList());
    }
}
