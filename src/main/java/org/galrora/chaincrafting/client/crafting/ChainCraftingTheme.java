/*
 * Holds the panel colours and draws the nested-rectangle panel used by this package's crafting
 * GUI.
 */
package org.galrora.chaincrafting.client.crafting;

import net.minecraft.client.gui.GuiGraphics;

final class ChainCraftingTheme {

    static final int SURFACE = 0xFFC6C6C6;
    static final int HIGHLIGHT = 0xFFFFFFFF;
    static final int FRAME = 0xFF373737;
    static final int SHADOW = 0xFF555555;

    private ChainCraftingTheme() {
    }

    /**
     * The frame and shadow layers are one pixel each; the surface is inset by two, with a
     * one-pixel highlight on its top and left edges. At width 10, the surface spans x+2 to x+8.
     */
    static void panel(GuiGraphics gui, int x, int y, int width, int height) {
        gui.m_280509_(x, y, x + width, y + height, FRAME);
        gui.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, SHADOW);
        gui.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, SURFACE);
        gui.m_280509_(x + 2, y + 2, x + width - 2, y + 3, HIGHLIGHT);
        gui.m_280509_(x + 2, y + 2, x + 3, y + height - 2, HIGHLIGHT);
    }
}
