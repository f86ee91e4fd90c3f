// Stand-in for JEI 15 (Minecraft 1.20.1)'s IJeiKeyMapping: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.runtime;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public interface IJeiKeyMapping {
    boolean isActiveAndMatches(InputConstants.Key key);

    Component getTranslatedKeyMessage();
}
