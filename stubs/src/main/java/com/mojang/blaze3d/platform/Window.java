// Stand-in for Minecraft 1.20.1's Window: framebuffer size and GUI scale only; no real window.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private double guiScale = 2;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }
}
