// Stand-in for Minecraft 1.20.1's Font: a plain monospace measure of 6 px per char and 9 px lines.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }

    public Component m_92854_(Component text, int maxWidth) {
        String full = text.getString();
        String cut = m_92834_(full, maxWidth);
        return cut.equals(full) ? text : Component.m_237113_(cut);
    }
}
