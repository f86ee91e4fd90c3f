// Stand-in for JEI 15 (Minecraft 1.20.1)'s IBookmarkOverlay: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.runtime;

import net.minecraft.world.item.ItemStack;

public interface IBookmarkOverlay {
    ItemStack getItemStackUnderMouse();
}
