// Stand-in for JEI 15 (Minecraft 1.20.1)'s IJeiHelpers: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IFocusFactory getFocusFactory();
}
