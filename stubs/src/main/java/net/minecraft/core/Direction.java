// Stand-in for Minecraft 1.20.1's Direction: the six axis directions with their unit steps.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_122429_() {
        return x;
    }

    public int m_122430_() {
        return y;
    }

    public int m_122431_() {
        return z;
    }

    public Direction m_122424_() {
        return values()[ordinal() ^ 1];
    }

    public Direction m_122427_() {
        return horizontal(1);
    }

    public Direction m_122428_() {
        return horizontal(3);
    }

    private Direction horizontal(int quarterTurns) {
        Direction[] order = {NORTH, EAST, SOUTH, WEST};
        for (int i = 0; i < 4; i++) if (order[i] == this) return order[(i + quarterTurns) % 4];
        throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
    }

    public static Direction m_122378_(int x, int y, int z) {
        for (Direction direction : values())
            if (direction.x == x && direction.y == y && direction.z == z) return direction;
        return null;
    }
}
