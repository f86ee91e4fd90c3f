// Stand-in for JEI 15 (Minecraft 1.20.1)'s ImmutableRect2i: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.util;

public record ImmutableRect2i(int x, int y, int width, int height) {
    public static final ImmutableRect2i EMPTY = new ImmutableRect2i(0, 0, 0, 0);

    public boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public boolean intersects(ImmutableRect2i other) {
        return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
    }

    public ImmutableRect2i insetBy(int amount) {
        int inset = Math.min(amount, Math.min(width / 2, height / 2));
        return inset == 0 ? this : new ImmutableRect2i(x + inset, y + inset, width - 2 * inset, height - 2 * inset);
    }
}
