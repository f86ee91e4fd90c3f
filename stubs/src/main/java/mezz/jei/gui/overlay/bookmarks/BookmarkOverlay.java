// Stand-in for JEI 15 (Minecraft 1.20.1)'s BookmarkOverlay: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.overlay.bookmarks;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.common.input.MouseUtil;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation;
import mezz.jei.gui.overlay.ingredients.IngredientListSlot;

import net.minecraft.world.item.ItemStack;

public class BookmarkOverlay implements IBookmarkOverlay {
    private final BookmarkList bookmarkList;
    private final IngredientGridWithNavigation contents;

    public BookmarkOverlay(BookmarkList bookmarkList, IngredientGridWithNavigation contents) {
        this.bookmarkList = bookmarkList;
        this.contents = contents;
    }

    public Stream<IngredientListSlot> getIngredientUnderMouse(double mouseX, double mouseY) {
        return contents.getSlots().filter(slot -> slot.getElement() != null && slot.getArea().contains(mouseX, mouseY));
    }

    @Override
    public ItemStack getItemStackUnderMouse() {
        return getIngredientUnderMouse(MouseUtil.getX(), MouseUtil.getY())
                .map(slot -> slot.getElement().getTypedIngredient().getItemStack())
                .flatMap(Optional::stream).findFirst().orElse(null);
    }
}
