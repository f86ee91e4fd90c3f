// Stand-in for Minecraft 1.20.1's Style: the formatting applied to a component (kept as the ChatFormatting list).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(List.of());
    private final List<ChatFormatting> formats;

    private Style(List<ChatFormatting> formats) {
        this.formats = formats;
    }

    /**
     * In Minecraft, applying RED then BLUE equals plain BLUE, but here the list keeps both.
     */
    public Style m_131157_(ChatFormatting format) {
        List<ChatFormatting> applied = new ArrayList<>(formats);
        if (format == ChatFormatting.RESET) applied.clear();
        else applied.add(format);
        return new Style(List.copyOf(applied));
    }

    public boolean equals(Object o) {
        return o instanceof Style s && s.formats.equals(formats);
    }

    public int hashCode() {
        return formats.hashCode();
    }
}
