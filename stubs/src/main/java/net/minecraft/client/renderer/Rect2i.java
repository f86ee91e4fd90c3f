// Stand-in for Minecraft 1.20.1's Rect2i: only the members this mod calls, doing the plain real thing.
package net.minecraft.client.renderer;

public class Rect2i {
    private int xPos;
    private int yPos;
    private final int width;
    private final int height;

    public Rect2i(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }

    public int m_110085_() {
        return xPos;
    }

    public int m_110086_() {
        return yPos;
    }

    public void m_173049_(int x, int y) {
        this.xPos = x;
        this.yPos = y;
    }

    public void m_173054_(int y) {
        this.yPos = y;
    }

    public int m_110090_() {
        return width;
    }

    public int m_110091_() {
        return height;
    }

    @Override
    public String toString() {
        return "Rect2i[" + xPos + "," + yPos + " " + width + "x" + height + "]";
    }
}
