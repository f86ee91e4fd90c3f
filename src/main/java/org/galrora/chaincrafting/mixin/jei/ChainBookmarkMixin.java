/*
 * Routes JEI's bookmark list through chain crafting. The element list returned by getElements is
 * regrouped by ChainBookmarkGroups. Bookmarking a hovered element can be taken over either by a
 * virtual bookmark or by native recipe recording. Toggling a supported crafting recipe bookmark
 * records the recipe instead of toggling it. Each add or remove that succeeds is reported to
 * ChainCraftingJei.
 */
package org.galrora.chaincrafting.mixin.jei;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.bookmarks.IBookmark;
import mezz.jei.gui.bookmarks.RecipeBookmark;
import mezz.jei.gui.overlay.elements.IElement;

import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.integration.jei.ChainBookmarkGroups;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BookmarkList.class, remap = false)
public abstract class ChainBookmarkMixin {

    @Inject(method = "getElements", at = @At("RETURN"), cancellable = true)
    private void galrora$groups(CallbackInfoReturnable<List<IElement<?>>> callback) {
        // Every call regroups the final list JEI built, so the grouping is reapplied each time the
        // elements are read.
        callback.setReturnValue(ChainBookmarkGroups.elements((BookmarkList) (Object) this, callback.getReturnValue()));
    }

    @Inject(method = "onElementBookmarked", at = @At("HEAD"), cancellable = true)
    private void galrora$virtualBookmark(CallbackInfoReturnable<Boolean> callback,
                                         @Local(argsOnly = true) IElement<?> element) {
        // bookmarkVirtual runs first, and bookmarkHoveredRecipe runs only if that returned false
        // and native mode is on; returning true skips JEI's own bookmarking.
        if (ChainBookmarkGroups.bookmarkVirtual(element, false) ||
                ChainCraftingJei.nativeEnabled() && ChainCraftingJei.bookmarkHoveredRecipe()) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "toggleBookmark", at = @At("HEAD"), cancellable = true)
    private void galrora$recordRecipe(IBookmark bookmark, CallbackInfo callback) {
        // Only a RecipeBookmark whose recipe is a CraftingRecipe accepted by ChainCraftingPlanner
        // is recorded, and cancelling means JEI never adds or removes it; every other bookmark
        // toggles normally.
        if (ChainCraftingJei.nativeEnabled() && bookmark instanceof RecipeBookmark<?, ?> saved &&
                saved.getRecipe() instanceof CraftingRecipe recipe && ChainCraftingPlanner.supported(recipe)) {
            ChainCraftingJei.record(recipe);
            callback.cancel();
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private void galrora$added(IBookmark bookmark, CallbackInfoReturnable<Boolean> callback) {
        // When add returns false, ChainCraftingJei is not told about the bookmark.
        if (callback.getReturnValue()) ChainCraftingJei.bookmark(bookmark, true);
    }

    @Inject(method = "remove", at = @At("RETURN"))
    private void galrora$removed(IBookmark bookmark, CallbackInfoReturnable<Boolean> callback) {
        // This mirrors the add hook, passing false for a successful removal.
        if (callback.getReturnValue()) ChainCraftingJei.bookmark(bookmark, false);
    }
}
