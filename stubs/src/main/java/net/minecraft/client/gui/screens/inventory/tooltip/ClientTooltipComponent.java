// Stand-in for Minecraft 1.20.1's ClientTooltipComponent: one tooltip line; create wraps a text line.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

public interface ClientTooltipComponent {
    static ClientTooltipComponent m_169948_(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    int m_142103_();

    int m_142069_(Font font);
}
