// Stand-in for JEI 15 (Minecraft 1.20.1)'s JeiTooltip: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.gui;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class JeiTooltip implements ITooltipBuilder {
    private final List<FormattedText> lines = new ArrayList<>();

    @Override
    public void add(FormattedText formattedText) {
        lines.add(formattedText);
    }

    public void draw(GuiGraphics guiGraphics, int x, int y) {
        if (lines.isEmpty()) return;
        guiGraphics.m_280666_(Minecraft.m_91087_().f_91062_, lines.stream()
                .<Component>map(line -> line instanceof Component component ? component : Component.m_237113_(line.getString()))
                .toList(), x, y);
    }
}
