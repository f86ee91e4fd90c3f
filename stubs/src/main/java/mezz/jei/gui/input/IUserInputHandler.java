// Stand-in for JEI 15 (Minecraft 1.20.1)'s IUserInputHandler: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.input;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;

import net.minecraft.client.gui.screens.Screen;

public interface IUserInputHandler {
    Optional<IUserInputHandler> handleUserInput(Screen screen, UserInput input, IInternalKeyMappings keyBindings);
}
