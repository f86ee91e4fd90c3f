// Stand-in for JEI 15 (Minecraft 1.20.1)'s BookmarkInputHandler: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.input.handlers;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;

import net.minecraft.client.gui.screens.Screen;

public class BookmarkInputHandler implements IUserInputHandler {
    private final BookmarkOverlay overlay;
    private final BookmarkList bookmarkList;

    public BookmarkInputHandler(BookmarkOverlay overlay, BookmarkList bookmarkList) {
        this.overlay = overlay;
        this.bookmarkList = bookmarkList;
    }

    @Override
    public Optional<IUserInputHandler> handleUserInput(Screen screen, UserInput input, IInternalKeyMappings keyBindings) {
        return handleBookmark(input, keyBindings);
    }

    private Optional<IUserInputHandler> handleBookmark(UserInput input, IInternalKeyMappings keyBindings) {
        if (!keyBindings.getBookmark().isActiveAndMatches(input.getKey())) return Optional.empty();
        return overlay.getIngredientUnderMouse(input.getMouseX(), input.getMouseY()).findFirst().map(slot -> {
            if (!input.isSimulate()) bookmarkList.onElementBookmarked(slot.getElement());
            return new SameElementInputHandler(this, slot.getArea()::contains);
        });
    }
}
