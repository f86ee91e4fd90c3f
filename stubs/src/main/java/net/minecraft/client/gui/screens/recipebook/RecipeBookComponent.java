// Stand-in for Minecraft 1.20.1's RecipeBookComponent: visibility, the offset it pushes the main screen by, its panel.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.RecipeBookMenu;

public class RecipeBookComponent implements Renderable {
    private static final ResourceLocation RECIPE_BOOK_LOCATION = new ResourceLocation("textures/gui/recipe_book.png");
    private int width;
    private int height;
    private int f_100276_;
    protected RecipeBookMenu<?> f_100271_;
    private boolean f_170041_;
    private boolean f_181400_;

    /**
     * Unlike the game, init never reads visibility from the player's recipe book, so the panel
     * starts hidden until toggled.
     */
    public void m_100309_(int width, int height, Minecraft minecraft, boolean widthTooNarrow, RecipeBookMenu<?> menu) {
        this.width = width;
        this.height = height;
        this.f_100271_ = menu;
        this.f_181400_ = widthTooNarrow;
        if (this.f_170041_) this.m_181404_();
    }

    public void m_181404_() {
        this.f_100276_ = this.f_181400_ ? 0 : 86;
    }

    public int m_181401_(int width, int imageWidth) {
        return this.m_100385_() && !this.f_181400_ ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
    }

    public void m_100384_() {
        this.m_100369_(!this.m_100385_());
    }

    public boolean m_100385_() {
        return this.f_170041_;
    }

    /**
     * The game also saves the open state to the recipe book and sends it to the server; this stub
     * only sets the flag.
     */
    protected void m_100369_(boolean visible) {
        if (visible) this.m_181404_();
        this.f_170041_ = visible;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.m_100385_()) graphics.m_280218_(RECIPE_BOOK_LOCATION, (this.width - 147) / 2 - this.f_100276_, (this.height - 166) / 2, 1, 1, 147, 166);
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.m_100385_() && keyCode == 256 && !this.m_100393_()) {
            this.m_100369_(false);
            return true;
        }
        return false;
    }

    private boolean m_100393_() {
        return this.f_100276_ == 86;
    }
}
