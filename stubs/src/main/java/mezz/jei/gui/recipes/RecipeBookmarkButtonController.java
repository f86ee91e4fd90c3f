// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeBookmarkButtonController: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.recipes;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.common.input.UserInput;
import mezz.jei.gui.bookmarks.IBookmark;

import net.minecraft.network.chat.Component;

public class RecipeBookmarkButtonController implements IIconButtonController {
    private final BookmarkList bookmarks;
    private final IBookmark recipeBookmark;
    private boolean bookmarked;

    public RecipeBookmarkButtonController(BookmarkList bookmarks, IBookmark recipeBookmark) {
        this.bookmarks = bookmarks;
        this.recipeBookmark = recipeBookmark;
    }

    @Override
    public void initState(IButtonState state) {
        if (recipeBookmark == null) state.setVisible(false);
        updateState(state);
    }

    @Override
    public void updateState(IButtonState state) {
        bookmarked = recipeBookmark != null && bookmarks.contains(recipeBookmark);
        state.setForcePressed(bookmarked);
    }

    @Override
    public boolean onPress(UserInput input) {
        if (recipeBookmark == null) return false;
        if (!input.isSimulate()) bookmarks.toggleBookmark(recipeBookmark);
        return true;
    }

    @Override
    public void getTooltips(ITooltipBuilder tooltip) {
        if (recipeBookmark != null) {
            tooltip.add(Component.m_237115_(bookmarked ? "jei.tooltip.bookmarks.recipe.remove" : "jei.tooltip.bookmarks.recipe.add"));
        }
    }
}
