/*
 * Draws and edits a two-digit quantity box on a JEI crafting recipe. The amount is read from and
 * stored in ChainCraftingPlans under the recipe's current transfer target. Static state links the
 * instances: visible holds boxes drawn since the last clearVisible, and focused is the one being
 * edited. The static mouse, key and character handlers route input to these boxes. A click focuses
 * a box; Enter, Escape, Tab, a click elsewhere, a screen change, execution starting or scrolling
 * out of the viewport closes it. Closing saves a valid, changed amount and notifies
 * ChainCraftingJei.
 */
package org.galrora.chaincrafting.integration.jei;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.api.gui.IRecipeLayoutDrawable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.client.crafting.ChainCraftingPlans;
import org.lwjgl.glfw.GLFW;

/** A small scaled numeric input for the chain-crafting quantity of a JEI crafting recipe. */
public final class ChainRecipeQuantityInput {
    private static final int MAX_AMOUNT = 99;
    private static final float TEXT_SCALE = 0.7777778F;
    /**
     * At most one box is focused across all instances; close resets it to null.
     */
    private static ChainRecipeQuantityInput focused;
    /**
     * The set is identity-based, so boxes are tracked as instances rather than by equality.
     */
    private static final Set<ChainRecipeQuantityInput> visible = Collections
            .newSetFromMap(new IdentityHashMap<>());

    private final IRecipeLayoutDrawable<?> layout;
    private final CraftingRecipe recipe;
    private final EditBox field;
    private Rect2i bounds = new Rect2i(0, 0, 13, 13);
    private Screen screen;
    private Rect2i viewport;
    private ItemStack target = ItemStack.f_41583_;

    public ChainRecipeQuantityInput(IRecipeLayoutDrawable<?> layout,
            CraftingRecipe recipe) {
        this.layout = layout;
        this.recipe = recipe;
        this.screen = Minecraft.m_91087_().f_91080_;
        field = new EditBox(Minecraft.m_91087_().f_91062_, 0, 0, 14, 9,
                Component.m_237115_("galrora.chain.ui.quantity_label"));
        field.m_94182_(false);
        field.m_94199_(2);
        // The filter accepts digits only; empty text also passes, because allMatch on no
        // characters is true.
        field.m_94153_(text -> text.chars().allMatch(Character::isDigit));
    }

    public static int parse(String text) {
        try {
            var value = Integer.parseInt(text);
            // Valid amounts are 1 to 99; anything else gives 0, for example "" -> 0, "00" -> 0,
            // "42" -> 42.
            return value >= 1 && value <= MAX_AMOUNT ? value : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static int amount(ItemStack result) {
        // Live, unsaved text counts only for the focused box on the current screen whose target
        // matches result; every other case uses the saved amount.
        return ownsFocus() && ItemStack.m_150942_(focused.target, result)
                ? parse(focused.field.m_94155_())
                : savedAmount(result);
    }

    static int savedAmount(ItemStack result) {
        // The stored quantity is capped at 99 so it fits the two-digit field.
        return Math.min(MAX_AMOUNT, ChainCraftingPlans.viewerQuantity(result));
    }

    private static boolean ownsFocus() {
        // Focus stops counting once the screen changes or the native integration is disabled, even
        // before close runs.
        return focused != null && focused.screen == Minecraft.m_91087_().f_91080_
                && ChainCraftingJei.nativeEnabled();
    }

    public static void clearFocus() {
        if (focused != null) focused.close();
    }

    public static void clearVisible() {
        visible.clear();
    }

    public void dispose() {
        close();
        visible.remove(this);
    }

    public void viewport(Rect2i viewport) {
        this.viewport = viewport;
        // Drops focus only when the box lies wholly outside the viewport on some side, for example
        // after scrolling; partial overlap keeps it.
        if (focused == this && viewport != null && (bounds.m_110085_()
                + bounds.m_110090_() <= viewport.m_110085_()
                || bounds.m_110085_() >= viewport.m_110085_()
                        + viewport.m_110090_()
                || bounds.m_110086_() + bounds.m_110091_() <= viewport.m_110086_()
                || bounds.m_110086_() >= viewport.m_110086_()
                        + viewport.m_110091_())) close();
    }

    /**
     * Always unfocuses the field. Only the focused box saves, and only a valid amount that differs
     * from the saved one. The text is then reset to the saved value, discarding input such as "0".
     */
    public void close() {
        field.m_93692_(false);
        if (focused == this) {
            focused = null;
            var amount = parse(field.m_94155_());
            if (!target.m_41619_() && amount > 0 && amount != savedAmount(target)) {
                ChainCraftingPlans.viewerQuantity(target, amount);
                ChainCraftingJei.quantityChanged(target);
            }
        }
        if (!target.m_41619_()) field.m_94144_(Integer.toString(savedAmount(target)));
    }

    public void updateBounds(Rect2i bounds) {
        this.bounds = new Rect2i(bounds.m_110085_(), bounds.m_110086_(),
                bounds.m_110090_(), bounds.m_110091_());
        // Gives the field width in unscaled units: for a 13-wide box, (13 - 2) / 0.7777778 is
        // about 14.1, which becomes 14.
        var width = (int) ((bounds.m_110090_() - 2) / TEXT_SCALE);
        if (field.m_5711_() != width) field.m_93674_(width);
    }

    private float textX() {
        // Centres the text horizontally using its rendered width minus one trailing pixel, scaled;
        // textY centres it vertically the same way.
        var inkWidth = Math.max(0,
                Minecraft.m_91087_().f_91062_.m_92895_(field.m_94155_()) - 1);
        return bounds.m_110085_() + (bounds.m_110090_() - inkWidth * TEXT_SCALE) / 2F;
    }

    private float textY() {
        return bounds.m_110086_() + (bounds.m_110091_()
                - (field.m_93694_() - 2) * TEXT_SCALE) / 2F;
    }

    private double inputX(double screenX) {
        // Reverses the draw transform and clamps just inside the field, so clicks on the border
        // still land in the text.
        return Math.max(0, Math.min((screenX - textX()) / TEXT_SCALE,
                field.m_5711_() - .001));
    }

    private double inputY(double screenY) {
        return Math.max(0, Math.min((screenY - textY()) / TEXT_SCALE,
                field.m_93694_() - .001));
    }

    public void tick() {
        // On a target change, the box closes first so a pending edit is saved under the old
        // target, then switches to a one-item copy of the new target.
        var currentTarget = ChainCraftingJei.transferTarget(recipe, layout);
        if (!ItemStack.m_150942_(target, currentTarget)) {
            close();
            target = currentTarget.m_255036_(1);
        }
        // The field is editable only while nothing is executing, and execution also drops focus.
        field.m_94186_(!ChainCraftingJei.executing());
        if (ChainCraftingJei.executing() && focused == this) close();
        // Unfocused boxes keep showing the saved value, which other boxes or plans may change.
        if (focused != this) {
            var saved = Integer.toString(savedAmount(target));
            if (!field.m_94155_().equals(saved)) field.m_94144_(saved);
        }
        field.m_94120_();
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return (viewport == null || mouseX >= viewport.m_110085_()
                && mouseX < viewport.m_110085_() + viewport.m_110090_()
                && mouseY >= viewport.m_110086_()
                && mouseY < viewport.m_110086_() + viewport.m_110091_())
                && mouseX >= bounds.m_110085_()
                && mouseX < bounds.m_110085_() + bounds.m_110090_()
                && mouseY >= bounds.m_110086_()
                && mouseY < bounds.m_110086_() + bounds.m_110091_();
    }

    public void draw(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var currentScreen = Minecraft.m_91087_().f_91080_;
        if (screen != currentScreen) {
            close();
            screen = currentScreen;
        }
        // Drawing is what registers the box as clickable, since mouse only looks at boxes in
        // visible.
        visible.add(this);
        graphics.m_280509_(bounds.m_110085_(), bounds.m_110086_(),
                bounds.m_110085_() + bounds.m_110090_(),
                bounds.m_110086_() + bounds.m_110091_(),
                field.m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(bounds.m_110085_() + 1, bounds.m_110086_() + 1,
                bounds.m_110085_() + bounds.m_110090_() - 1,
                bounds.m_110086_() + bounds.m_110091_() - 1, 0xFF000000);
        // The text turns red whenever the current text parses to 0.
        field.m_94202_(parse(field.m_94155_()) == 0 ? 0xFFFF5555 : 0xFFE0E0E0);
        // Between m_280588_ on the box rectangle and m_280618_, the pose is moved to textX/textY
        // and scaled by TEXT_SCALE, so the mouse must be mapped through inputX/inputY.
        graphics.m_280588_(bounds.m_110085_(), bounds.m_110086_(),
                bounds.m_110085_() + bounds.m_110090_(),
                bounds.m_110086_() + bounds.m_110091_());
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(textX(), textY(), 0);
        graphics.m_280168_().m_85841_(TEXT_SCALE, TEXT_SCALE, 1);
        field.m_88315_(graphics, (int) inputX(mouseX), (int) inputY(mouseY), partialTick);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isMouseOver(mouseX, mouseY)) {
            graphics.m_280666_(Minecraft.m_91087_().f_91062_, List.of(
                    Component.m_237110_(parse(field.m_94155_()) == 0
                            ? "galrora.chain.ui.quantity_compact"
                            : "galrora.chain.ui.quantity_button",
                            parse(field.m_94155_())),
                    Component.m_237115_("galrora.chain.ui.quantity_button_hint")),
                    mouseX, mouseY);
        }
    }

    public static boolean mouse(Screen screen, double mouseX, double mouseY, int button) {
        if (!ChainCraftingJei.nativeEnabled() || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        // Only boxes on the clicked screen take the click, and only while nothing is executing;
        // the first hit wins. A newly focused box first closes the old one, saving its amount, and
        // reloads its own text from the saved amount.
        for (var candidate : new ArrayList<>(visible)) {
            if (candidate.screen == screen && candidate.isMouseOver(mouseX, mouseY)
                    && !ChainCraftingJei.executing()) {
                if (focused != candidate) {
                    clearFocus();
                    if (!candidate.target.m_41619_()) {
                        candidate.field.m_94144_(Integer.toString(
                                savedAmount(candidate.target)));
                    }
                    focused = candidate;
                    candidate.field.m_93692_(true);
                }
                candidate.field.m_6375_(candidate.inputX(mouseX),
                        candidate.inputY(mouseY), 0);
                candidate.field.m_94201_();
                candidate.field.m_94208_(0);
                return true;
            }
        }
        // A click that misses every box drops focus but returns false, leaving the click unhandled
        // here.
        clearFocus();
        return false;
    }

    public static boolean key(int keyCode, int scanCode, int modifiers) {
        if (!ownsFocus()) return false;
        // These four keys end editing through close; any other key goes to the field. Every key is
        // reported as handled while a box owns focus.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_TAB) {
            clearFocus();
        } else {
            focused.field.m_7933_(keyCode, scanCode, modifiers);
        }
        return true;
    }

    public static boolean character(char codePoint, int modifiers) {
        // Typed characters still pass through the field's digit-only filter.
        if (!ownsFocus()) return false;
        focused.field.m_5534_(codePoint, modifiers);
        return true;
    }
}
