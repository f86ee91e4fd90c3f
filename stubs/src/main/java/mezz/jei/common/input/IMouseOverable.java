// Stand-in for JEI 15 (Minecraft 1.20.1)'s IMouseOverable: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.input;

public interface IMouseOverable {
    boolean isMouseOver(double mouseX, double mouseY);
}
