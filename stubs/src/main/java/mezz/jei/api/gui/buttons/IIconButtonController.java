// Stand-in for JEI 15 (Minecraft 1.20.1)'s IIconButtonController: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui.buttons;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.common.input.UserInput;

public interface IIconButtonController {
    default void initState(IButtonState state) {
    }

    default void updateState(IButtonState state) {
    }

    default void getTooltips(ITooltipBuilder tooltip) {
    }

    default boolean onPress(UserInput input) {
        return false;
    }
}
