// Stand-in for Minecraft 1.20.1's ClientTextTooltip: a tooltip line of text, 10 px high.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

public class ClientTextTooltip implements ClientTooltipComponent {
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) {
        this.text = text;
    }

    @Override
    public int m_142103_() {
        return 10;
    }

    @Override
    public int m_142069_(Font font) {
        // Styles are dropped before measuring, unlike the game, which measures the styled
        // sequence.
        StringBuilder plain = new StringBuilder();
        text.m_13731_((position, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        return font.m_92895_(plain.toString());
    }
}
