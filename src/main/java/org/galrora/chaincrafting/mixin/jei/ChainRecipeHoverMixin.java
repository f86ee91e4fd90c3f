/*
 * Keeps a quantity control attached to each JEI recipe layout that shows a bookmark button for a
 * supported crafting recipe, and reports which layout the mouse is over. The tick hooks wrap JEI's
 * tick in begin and end calls. Between them they drop controls whose layouts are gone, create or
 * tick controls for eligible layouts, and shift each bookmark button to make room. The draw hooks
 * realign the buttons before JEI draws, then publish button bounds, draw the controls clipped to
 * the viewport and report the hovered layout. The control map is the state that all hooks share.
 */
package org.galrora.chaincrafting.mixin.jei;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.recipes.RecipeGuiLayouts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.client.crafting.ChainRecipeExclusions;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;
import org.galrora.chaincrafting.integration.jei.ChainCraftingJei;
import org.galrora.chaincrafting.integration.jei.ChainRecipeQuantityInput;
import org.galrora.chaincrafting.integration.jei.JeiInternals;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeGuiLayouts.class, remap = false)
public abstract class ChainRecipeHoverMixin {

    /**
     * JEI's per-layout entries, read only through JeiInternals because their type is opaque here.
     */
    @Shadow
    @Final
    private List<Object> recipeLayoutsWithButtons;

    /**
     * Identity keys match the `==` comparison used in the stale check. Every control removed from
     * this map is disposed.
     */
    @Unique
    private final Map<IRecipeLayoutDrawable<?>, ChainRecipeQuantityInput> galrora$quantities = new IdentityHashMap<>();

    @Inject(method = "tick", at = @At("HEAD"))
    private void galrora$beginRecipes(AbstractContainerMenu menu, CallbackInfo callback) {
        // Paired with endRecipeTick at the RETURN of the same tick.
        ChainCraftingJei.beginRecipeTick();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void galrora$endRecipes(AbstractContainerMenu menu, CallbackInfo callback) {
        // Layouts that JEI no longer lists would otherwise keep their controls alive, so they are
        // disposed before the new entries are processed.
        galrora$quantities.entrySet().removeIf(entry -> {
            boolean stale = recipeLayoutsWithButtons.stream().noneMatch(candidate -> JeiInternals.layout(candidate) == entry.getKey());
            if (stale) entry.getValue().dispose();
            return stale;
        });
        boolean enabled = ChainCraftingJei.nativeEnabled();
        for (var entry : recipeLayoutsWithButtons) {
            IRecipeLayoutDrawable<?> layout = JeiInternals.layout(entry);
            // A control exists only when native mode is on, the entry has the button looked up
            // with `true`, and the recipe is a natively supported crafting recipe. Otherwise any
            // existing control for that layout is removed and disposed.
            if (enabled && JeiInternals.button(entry, true) != null && layout.getRecipe() instanceof CraftingRecipe recipe &&
                    ChainCraftingPlanner.nativeSupported(recipe)) {
                // The control is created on the first eligible tick and reused on later ticks.
                ChainRecipeQuantityInput quantity = galrora$quantities.computeIfAbsent(layout, key -> new ChainRecipeQuantityInput(layout, recipe));
                quantity.tick();
            } else {
                ChainRecipeQuantityInput removed = galrora$quantities.remove(layout);
                if (removed != null) removed.dispose();
            }
            // Runs for every entry. A null control leaves the bookmark button at its unshifted
            // position.
            galrora$alignControls(entry, galrora$quantities.get(layout));
        }
        ChainCraftingJei.endRecipeTick();
    }

    @Unique
    private void galrora$alignControls(Object entry, ChainRecipeQuantityInput quantity) {
        JeiInternals.bookmarkBounds(entry, galrora$bookmarkBounds(JeiInternals.layout(entry), quantity));
    }

    @Unique
    private Rect2i galrora$bookmarkBounds(IRecipeLayoutDrawable<?> layout, ChainRecipeQuantityInput quantity) {
        Rect2i relative = layout.getRecipeBookmarkButtonArea();
        Rect2i area = layout.getRect();
        // Copies the area so that the setters below change only this rectangle and not the one the
        // layout returned.
        Rect2i bounds = new Rect2i(relative.m_110085_(), relative.m_110086_(), relative.m_110090_(), relative.m_110091_());
        // Offsets the copy by the layout rectangle's origin.
        bounds.m_173049_(bounds.m_110085_() + area.m_110085_(), bounds.m_110086_() + area.m_110086_());
        if (quantity != null) {
            // The control takes the unshifted bounds, so it sits where the button was. The button
            // then moves back by its own extent plus a 2-pixel gap. For example, a value of 40
            // with extent 10 becomes 28.
            quantity.updateBounds(bounds);
            bounds.m_173054_(bounds.m_110086_() - bounds.m_110091_() - 2);
        }
        return bounds;
    }

    /** Re-aligns each bookmark button and its quantity control before JEI draws the layouts. */
    @Inject(method = "draw", at = @At("HEAD"))
    private void galrora$position(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfoReturnable<Optional<IRecipeLayoutDrawable<?>>> callback) {
        // Aligns before JEI draws, so the buttons are drawn at their shifted places even if a
        // layout moved since the last tick.
        if (ChainCraftingJei.nativeEnabled()) {
            for (var entry : recipeLayoutsWithButtons) galrora$alignControls(entry, galrora$quantities.get(JeiInternals.layout(entry)));
        }
    }

    @Inject(method = "drawTooltips", at = @At("RETURN"))
    private void galrora$quantityTooltip(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo callback) {
        // Runs after JEI has drawn its own tooltips.
        if (ChainCraftingJei.nativeEnabled()) for (var quantity : galrora$quantities.values()) quantity.drawTooltips(graphics, mouseX, mouseY);
    }

    @Inject(method = "draw", at = @At("RETURN"))
    private void galrora$hovered(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfoReturnable<Optional<IRecipeLayoutDrawable<?>>> callback) {
        // The viewport is read reflectively and only if the field exists. Without it there is no
        // clipping and the mouse always counts as inside.
        var viewport = JeiInternals.hasField(this, "viewport") ? (ImmutableRect2i) JeiInternals.field(this, "viewport") : null;
        Rect2i clip = viewport == null ? null : new Rect2i(viewport.x(), viewport.y(), viewport.width(), viewport.height());
        boolean inside = viewport == null || viewport.contains(mouseX, mouseY);
        // Starts from JEI's own hovered result. If that is empty and the mouse is inside, it falls
        // back to the first entry whose two buttons or control contain the mouse.
        IRecipeLayoutDrawable<?> layout = callback.getReturnValue().orElse(null);
        if (layout == null && inside) {
            for (var entry : recipeLayoutsWithButtons) {
                IRecipeLayoutDrawable<?> entryLayout = JeiInternals.layout(entry);
                var quantity = galrora$quantities.get(entryLayout);
                if (JeiInternals.overButton(entry, false, mouseX, mouseY) || JeiInternals.overButton(entry, true, mouseX, mouseY) ||
                        quantity != null && quantity.isMouseOver(mouseX, mouseY)) { layout = entryLayout; break; }
            }
        }
        // Cleared on every draw so that only this frame's controls and buttons stay published.
        ChainRecipeQuantityInput.clearVisible();
        ChainRecipeExclusions.clearButtons();
        if (ChainCraftingJei.nativeEnabled()) {
            // Publish every quantity-shifted record button before drawing any field.
            for (var entry : recipeLayoutsWithButtons) {
                if (JeiInternals.button(entry, true) == null) continue;
                IRecipeLayoutDrawable<?> entryLayout = JeiInternals.layout(entry);
                if (entryLayout.getRecipe() instanceof CraftingRecipe crafting) {
                    // Uses the same shift as the alignment, so the published rectangle matches the
                    // drawn button.
                    ChainRecipeExclusions.bookmarkButton(crafting, galrora$bookmarkBounds(entryLayout, galrora$quantities.get(entryLayout)), clip);
                }
            }
        }
        if (ChainCraftingJei.nativeEnabled()) for (var quantity : galrora$quantities.values()) {
            quantity.viewport(clip);
            // The clip set here is undone in the finally block even if draw throws.
            if (viewport != null) graphics.m_280588_(viewport.x(), viewport.y(), viewport.x() + viewport.width(), viewport.y() + viewport.height());
            try { quantity.draw(graphics, mouseX, mouseY, Minecraft.m_91087_().m_91297_()); }
            finally { if (viewport != null) graphics.m_280618_(); }
        }
        // Reports null outside the viewport, even when JEI returned a layout.
        ChainCraftingJei.hovered(inside ? layout : null);
    }
}
