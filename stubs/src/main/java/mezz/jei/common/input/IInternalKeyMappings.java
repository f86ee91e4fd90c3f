// Stand-in for JEI 15 (Minecraft 1.20.1)'s IInternalKeyMappings: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.input;

import mezz.jei.api.runtime.IJeiKeyMapping;

public interface IInternalKeyMappings {
    IJeiKeyMapping getBookmark();
}
