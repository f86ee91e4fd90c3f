// Stand-in for JEI 15 (Minecraft 1.20.1)'s SameElementInputHandler: only the members this mod calls, doing the plain real thing.
package mezz.jei.gui.input.handlers;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.IMouseOverable;
import mezz.jei.common.input.UserInput;
import mezz.jei.gui.input.IUserInputHandler;

import net.minecraft.client.gui.screens.Screen;

// Keeps handling the follow-up input (e.g. the release) only while the mouse stays on the same element.
public class SameElementInputHandler implements IUserInputHandler {
    private final IUserInputHandler inputHandler;
    private final IMouseOverable element;

    public SameElementInputHandler(IUserInputHandler inputHandler, IMouseOverable element) {
        this.inputHandler = inputHandler;
        this.element = element;
    }

    @Override
    public Optional<IUserInputHandler> handleUserInput(Screen screen, UserInput input, IInternalKeyMappings keyBindings) {
        return element.isMouseOver(input.getMouseX(), input.getMouseY())
                ? inputHandler.handleUserInput(screen, input, keyBindings) : Optional.empty();
    }
}
