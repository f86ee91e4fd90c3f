/*
 * While native mode is on, makes JEI's recipe-bookmark button for planner-supported crafting
 * recipes show whether the recipe is recorded rather than bookmarked, and replaces its tooltip.
 * Both hooks test the same conditions. Any other bookmark keeps JEI's state and tooltip.
 */
package org.galrora.chaincrafting.mixin.jei;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.gui.bookmarks.IBookmark;
import mezz.jei.gui.bookmarks.RecipeBookmark;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.galrora.chaincrafting.integration.jei.JeiInternals;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns JEI's recipe-bookmark button into the native-record toggle for supported crafting recipes.
 */
@Pseudo
@Mixin(targets = "mezz.jei.gui.recipes.RecipeBookmarkButtonController", remap = false)
public abstract class ModernRecipeBookmarkButtonMixin {

    @Shadow
    @Final
    private IBookmark recipeBookmark;

    @Shadow
    private boolean bookmarked;

    @Inject(method = "updateState", at = @At("RETURN"))
    private void galrora$recorded(@Coerce Object state, CallbackInfo callback) {
        if (ChainCraftingJei.nativeEnabled() && recipeBookmark instanceof RecipeBookmark<?, ?> saved &&
                saved.getRecipe() instanceof CraftingRecipe recipe && ChainCraftingPlanner.supported(recipe)) {
            // Runs after JEI computed its own state, so the recorded flag overwrites the bookmark
            // flag.
            bookmarked = ChainCraftingJei.recorded(recipe);
            // setForcePressed is called reflectively on the coerced state object, so the button
            // appears pressed exactly when the recipe is recorded.
            JeiInternals.call(state, "setForcePressed", bookmarked);
        }
    }

    @Inject(method = "getTooltips", at = @At("HEAD"), cancellable = true)
    private void galrora$tooltip(ITooltipBuilder tooltip, CallbackInfo callback) {
        if (ChainCraftingJei.nativeEnabled() && recipeBookmark instanceof RecipeBookmark<?, ?> saved &&
                saved.getRecipe() instanceof CraftingRecipe recipe && ChainCraftingPlanner.supported(recipe)) {
            // Blocked takes precedence over recorded. The status line is always followed by the
            // exclusion hint line.
            tooltip.add(Component.m_237115_(ChainCraftingJei.recipeBlocked(recipe) ? "galrora.chain.blocked" :
                    ChainCraftingJei.recorded(recipe) ? "galrora.chain.ui.native_recorded" : "galrora.chain.ui.native_record"));
            tooltip.add(Component.m_237115_("galrora.chain.ui.exclusion_context_hint"));
            // Cancelling at HEAD keeps JEI from adding its own tooltip lines.
            callback.cancel();
        }
    }
}
