/*
 * Applies to JEI recipe bookmark buttons whose recipe is a crafting recipe accepted by
 * ChainCraftingPlanner, and only while native mode is enabled. For those buttons, the bookmarked
 * state shows whether ChainCraftingJei has recorded the recipe, and the tooltip is replaced by
 * chain lines. Other buttons keep JEI's behavior.
 */
package org.galrora.chaincrafting.mixin.jei;

import mezz.jei.common.gui.JeiTooltip;
import mezz.jei.gui.bookmarks.RecipeBookmark;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mezz.jei.gui.recipes.RecipeBookmarkButton", remap = false)
public abstract class ChainRecipeBookmarkButtonMixin {

    @Shadow
    @Final
    private RecipeBookmark<?, ?> recipeBookmark;

    @Shadow
    private boolean bookmarked;

    /**
     * Running at the end of tick overwrites whatever JEI set for bookmarked during that tick.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void galrora$recorded(CallbackInfo callback) {
        if (ChainCraftingJei.nativeEnabled() && recipeBookmark != null &&
                recipeBookmark.getRecipe() instanceof CraftingRecipe recipe && ChainCraftingPlanner.supported(recipe)) {
            bookmarked = ChainCraftingJei.recorded(recipe);
        }
    }

    @Inject(method = "getTooltips", at = @At("HEAD"), cancellable = true)
    private void galrora$tooltip(JeiTooltip tooltip, CallbackInfo callback) {
        if (ChainCraftingJei.nativeEnabled() && recipeBookmark != null &&
                recipeBookmark.getRecipe() instanceof CraftingRecipe recipe && ChainCraftingPlanner.supported(recipe)) {
            // Blocked is checked first, so a recipe that is both blocked and recorded shows the
            // blocked message.
            tooltip.add(Component.m_237115_(ChainCraftingJei.recipeBlocked(recipe) ? "galrora.chain.blocked" :
                    ChainCraftingJei.recorded(recipe) ? "galrora.chain.ui.native_recorded" : "galrora.chain.ui.native_record"));
            tooltip.add(Component.m_237115_("galrora.chain.ui.exclusion_context_hint"));
            // Cancelling skips JEI's own tooltip lines, leaving only the two chain lines.
            callback.cancel();
        }
    }
}
