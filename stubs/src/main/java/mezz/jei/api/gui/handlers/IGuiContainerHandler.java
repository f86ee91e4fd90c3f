// Stand-in for JEI 15 (Minecraft 1.20.1)'s IGuiContainerHandler: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    default Collection<IGuiClickableArea> getGuiClickableAreas(T containerScreen, double guiMouseX, double guiMouseY) {
        return List.of();
    }
}
