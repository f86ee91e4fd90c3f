// Stand-in for JEI 15 (Minecraft 1.20.1)'s ITooltipBuilder: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

public interface ITooltipBuilder {
    void add(FormattedText formattedText);
}
