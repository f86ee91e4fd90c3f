// Stand-in for Minecraft 1.20.1's MouseHandler: the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    public double xpos;
    public double ypos;

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }
}
