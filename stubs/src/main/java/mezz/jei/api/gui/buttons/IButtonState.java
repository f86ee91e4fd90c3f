// Stand-in for JEI 15 (Minecraft 1.20.1)'s IButtonState: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.gui.buttons;

public interface IButtonState {
    void setVisible(boolean visible);

    void setForcePressed(boolean forcePressed);
}
