// Stand-in for JEI 15 (Minecraft 1.20.1)'s UserInput: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.input;

import com.mojang.blaze3d.platform.InputConstants;

public final class UserInput {
    private final InputConstants.Key key;
    private final double mouseX;
    private final double mouseY;
    private final boolean simulate;

    public UserInput(InputConstants.Key key, double mouseX, double mouseY, boolean simulate) {
        this.key = key;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.simulate = simulate;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public double getMouseX() {
        return mouseX;
    }

    public double getMouseY() {
        return mouseY;
    }

    public boolean isSimulate() {
        return simulate;
    }
}
