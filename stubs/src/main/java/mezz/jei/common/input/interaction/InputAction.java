// Stand-in for JEI 15 (Minecraft 1.20.1)'s InputAction: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.input.interaction;

import java.util.function.Consumer;

import mezz.jei.common.input.IMouseOverable;
import mezz.jei.common.input.UserInput;

public final class InputAction {
    private final Consumer<UserInput> action;
    private IMouseOverable area;

    public InputAction(Consumer<UserInput> action) {
        this.action = action;
    }

    public InputAction within(IMouseOverable area) {
        this.area = area;
        return this;
    }

    public boolean run(UserInput input) {
        if (area != null && !area.isMouseOver(input.getMouseX(), input.getMouseY())) {
            return false;
        }
        action.accept(input);
        return true;
    }
}
