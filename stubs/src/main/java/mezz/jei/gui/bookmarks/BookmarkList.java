// Stand-in for JEI 15 (Minecraft 1.20.1)'s BookmarkList: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.bookmarks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.overlay.elements.IElement;

public class BookmarkList {
    private final List<IBookmark> bookmarks = new ArrayList<>();
    private final IIngredientManager ingredientManager;
    /** JEI's bookmark config: saves the list after each change. */
    private final Consumer<List<IBookmark>> bookmarkConfig;

    public BookmarkList(IIngredientManager ingredientManager, Consumer<List<IBookmark>> bookmarkConfig) {
        this.ingredientManager = ingredientManager;
        this.bookmarkConfig = bookmarkConfig;
    }

    public boolean add(IBookmark bookmark) {
        if (contains(bookmark)) return false;
        bookmarks.add(bookmark);
        bookmarkConfig.accept(bookmarks);
        return true;
    }

    public boolean remove(IBookmark bookmark) {
        if (!bookmarks.remove(bookmark)) return false;
        bookmarkConfig.accept(bookmarks);
        return true;
    }

    /** The bookmarks read from the config file as JEI starts. */
    public void setFromConfigFile(List<IBookmark> saved) {
        bookmarks.clear();
        bookmarks.addAll(saved);
    }

    public boolean contains(IBookmark bookmark) {
        return bookmarks.contains(bookmark);
    }

    public void toggleBookmark(IBookmark bookmark) {
        if (!remove(bookmark)) add(bookmark);
    }

    // An element that already is a bookmark is removed; any other element is bookmarked as its ingredient.
    public boolean onElementBookmarked(IElement<?> element) {
        Optional<IBookmark> bookmark = element.getBookmark();
        return bookmark.isPresent() ? remove(bookmark.get())
                : add(IngredientBookmark.create(element.getTypedIngredient(), ingredientManager));
    }

    public List<IElement<?>> getElements() {
        List<IElement<?>> elements = new ArrayList<>();
        for (IBookmark bookmark : bookmarks) elements.add(bookmark.getElement());
        return elements;
    }
}
