// Stand-in for JEI 15 (Minecraft 1.20.1)'s IBookmark: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.bookmarks;

import mezz.jei.gui.overlay.elements.IElement;

public interface IBookmark {
    IElement<?> getElement();
}
