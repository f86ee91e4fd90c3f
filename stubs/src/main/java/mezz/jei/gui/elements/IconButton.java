// Stand-in for JEI 15 (Minecraft 1.20.1)'s IconButton: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.elements;

import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.common.gui.JeiTooltip;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.client.gui.GuiGraphics;

public class IconButton implements IButtonState {
    private final IDrawable icon;
    private final IIconButtonController controller;
    private ImmutableRect2i area = ImmutableRect2i.EMPTY;
    private boolean visible = true;
    private boolean forcePressed;

    public IconButton(IDrawable icon, IIconButtonController controller) {
        this.icon = icon;
        this.controller = controller;
        controller.initState(this);
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void setForcePressed(boolean forcePressed) {
        this.forcePressed = forcePressed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void updateBounds(ImmutableRect2i area) {
        this.area = area;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return area.contains(mouseX, mouseY);
    }

    public void tick() {
        controller.updateState(this);
    }

    public boolean onPress(UserInput input) {
        return visible && controller.onPress(input);
    }

    // A pressed button is drawn lighter; the icon is centred on it.
    public void draw(GuiGraphics guiGraphics) {
        if (!visible) return;
        guiGraphics.m_280509_(area.x(), area.y(), area.x() + area.width(), area.y() + area.height(), forcePressed ? 0xFFC6C6C6 : 0xFF8B8B8B);
        icon.draw(guiGraphics, area.x() + (area.width() - icon.getWidth()) / 2, area.y() + (area.height() - icon.getHeight()) / 2);
    }

    /**
     * This draws the controller's tooltips at the mouse whenever it is called, even if the mouse
     * is not over the button or the button is hidden, unlike JEI, which draws a button's tooltip
     * only while the mouse is over it.
     */
    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        JeiTooltip tooltip = new JeiTooltip();
        controller.getTooltips(tooltip);
        tooltip.draw(guiGraphics, mouseX, mouseY);
    }
}
