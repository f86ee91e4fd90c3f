/*
 * Exposes RecipeManager's recipes map, keyed by recipe type and then by resource location, through
 * a generated getter so other code can read it directly.
 */
package org.galrora.chaincrafting.mixin.minecraft;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RecipeManager.class)
public interface ChainCraftingRecipeManagerAccessor {

    @Accessor("recipes")
    Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> galrora$recipes();
}
